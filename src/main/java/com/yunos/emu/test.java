/*
 * Prints the lowercased os.name when it contains win; deleteFile, which main does not call, prints
 * whether one fixed file was deleted.
 */
package com.yunos.emu;

import java.io.File;

public class test {

	public static void main(String args[]) {
		getos();
	}
	
	public static void deleteFile() {
		File file = new File("D:\\YunOS\\sdk\\emulator\\avd\\phone.ini");
		System.out.println(file.delete());
	}
	
	public static void getos() {
		String name = System.getProperty("os.name").toLowerCase();
		if (name.indexOf("win") != -1) {
			System.out.println(name);
		}
	}
}
