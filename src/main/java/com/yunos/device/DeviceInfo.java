/*
 * Gives named, read-only access to one device's property map, each getter looking up the value
 * under a DeviceParser key and returning null when the map lacks it. Five getters return fixed
 * answers whatever the map holds, and getDetails hands the whole map to JSON for the list and get
 * responses.
 */
package com.yunos.device;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One device definition, as DeviceParser.parseDeviceXML loads it (keys: DeviceParser's names).
 */
public class DeviceInfo {

	private final HashMap<String, String> mProps;

	/**
	 * The map is kept as given, not copied, so later changes to it show through every getter.
	 */
	public DeviceInfo(HashMap<String, String> props) {
		mProps = props;
	}

	public String getName() {
		return mProps.get(DeviceParser.NAME);
	}

	public String getType() {
		return mProps.get(DeviceParser.TYPE);
	}

	public String getManufacturer() {
		return mProps.get(DeviceParser.MANUFACTURER);
	}

	public String getLcdWidth() {
		return mProps.get(DeviceParser.XDIMENSION);
	}

	public String getLcdHeight() {
		return mProps.get(DeviceParser.YDIMENSION);
	}

	public String getDensity() {
		return mProps.get(DeviceParser.DENSITY);
	}

	public String getRamsize() {
		return mProps.get(DeviceParser.RAMSIZE);
	}

	public String getBattery() {
		return mProps.get(DeviceParser.BATTERY);
	}

	public String getMainkeys() {
		return mProps.get(DeviceParser.MAINKEYS);
	}

	public String getGps() {
		return mProps.get(DeviceParser.GPS);
	}

	public String getProximity() {
		return mProps.get(DeviceParser.PROXIMITY);
	}

	public String getOrientation() {
		return mProps.get(DeviceParser.SENSOR_ORIENTATION);
	}

	public String getSkin() {
		return mProps.get(DeviceParser.SKIN);
	}

	// The parser does not load these; every device has them.
	public String getSdcard() {
		return "yes";
	}

	public String getAccel() {
		return "yes";
	}

	public String getAudioInput() {
		return "yes";
	}

	public String getDpad() {
		return "no";
	}

	public String getTrackBall() {
		return "no";
	}

	/**
	 * The JSON keys are the parser's element names, such as x-dimension and pixel-density, which
	 * the device tests read back.
	 */
	public JSONObject getDetails() {
		return new JSONObject(mProps);
	}
}
