/*
 * Holds shared string constants, including four device type names and a changelog file name.
 */
package com.yunos.emu;

public class YunosConstant {
	public final static String[] DEVICES = { "tablet", "phone", "ivi", "lite"};
	public final static String CHANGE_LOG = "CHANGELOG.txt";
	public final static String VERSION_VERB = "VERSION:";
	public final static String VINString = "VINString";
}
