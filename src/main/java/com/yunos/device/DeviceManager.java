/*
 * Keeps device definitions in one list, built-in ones from the parser's resource first and then
 * those in the user file, and answers every name lookup with the first match in that list. Create,
 * update and delete check names and protection against that list, then write through DeviceParser
 * to the user file and report a code and message built by Utils.buildResponse. The list is filled
 * only while the object is built, so it reflects the user file as it was then and not the writes
 * made later.
 */
package com.yunos.device;

import com.yunos.emu.Utils;
import com.yunos.emu.YunosConstant;
import com.yunos.emu.YunosLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built-in devices come from the devices.xml resource and are protected; user devices live in
 * devices.xml under the device root and can be updated and deleted.
 */
public class DeviceManager {
	static Logger log = Logger.getLogger(DeviceManager.class);

	/**
	 * Main's option name, the device key it is stored under, and the value an unset option takes
	 * on create. Rows without an option name are the children no option sets.
	 */
	private static final String[][] OPTION_KEYS = {
		{"name", DeviceParser.NAME}, {"type", DeviceParser.TYPE},
		{"screensize", DeviceParser.SCREEN_SIZE, "4.7"},
		{"lcdwidth", DeviceParser.XDIMENSION, "720"}, {"lcdheight", DeviceParser.YDIMENSION, "1280"},
		{"lcddensity", DeviceParser.DENSITY}, {"ramsize", DeviceParser.RAMSIZE, "1024"},
		{"backcamera", DeviceParser.BACKCAMERA, "true"}, {"frontcamera", DeviceParser.FRONTCAMERA, "true"},
		{"portrait", DeviceParser.PORTRAIT, "true"}, {"landscape", DeviceParser.LANDSCAPE, "true"},
		{"accelerometer", DeviceParser.ACCELEROMETER, "true"}, {"gyroscope", DeviceParser.GYROSCOPE, "true"},
		{"gps", DeviceParser.GPS, "true"}, {"proximity", DeviceParser.PROXIMITY, "true"},
		{"skin", DeviceParser.SKIN, "noskin"},
		{null, DeviceParser.MANUFACTURER, "User"}, {null, DeviceParser.INTERNAL_STORAGE, "800"},
		{null, DeviceParser.REMOVABLE_STORAGE, "1152"}, {null, DeviceParser.BATTERY, "yes"},
		{null, DeviceParser.MAINKEYS, "no"}, {null, DeviceParser.SENSOR_ORIENTATION, "yes"}};

	/**
	 * Field initialisers run in order before the constructor body, so mAllList starts as a copy
	 * holding the same built-in objects, and user devices are appended after them.
	 */
	private final ArrayList<DeviceInfo> mProtectedList = DeviceParser.parseDeviceXML(null);
	private final ArrayList<DeviceInfo> mAllList = new ArrayList<DeviceInfo>(mProtectedList);
	private final String mUserFile = new File(YunosLocation.getDeviceRoot(), "devices.xml").toString();

	public DeviceManager() {
		// With no user file there are simply no user devices.
		if (new File(mUserFile).isFile()) {
			mAllList.addAll(DeviceParser.parseDeviceXML(mUserFile));
		}
	}

	/**
	 * The built-in or user device of that name, or null.
	 */
	public DeviceInfo getDeviceInfo(String name) {
		for (DeviceInfo info : mAllList) {
			// Built-ins come first, so a user device sharing a built-in's name is never returned.
			if (info.getName().equals(name)) {
				return info;
			}
		}
		return null;
	}

	public JSONObject listDevice(String type) {
		JSONArray infos = new JSONArray();
		for (DeviceInfo info : mAllList) {
			// "all" matches every device; any other value must equal the type exactly, and an
			// unknown type yields an empty results array with code 0.
			if (type.equals("all") || type.equals(info.getType())) {
				infos.put(info.getDetails());
			}
		}
		return Utils.buildResponse("0", infos);
	}

	public JSONObject getDevice(String name) {
		DeviceInfo info = getDeviceInfo(name);
		if (info == null) {
			return Utils.buildResponse("1", "Do not find device " + name);
		}
		return Utils.buildResponse("0", info.getDetails());
	}

	/**
	 * Unset options take their defaults; an unset density comes from resolution and screen size.
	 */
	public JSONObject createDevice(HashMap<String, String> opts) {
		String name = opts.get("name");
		if (getDeviceInfo(name) != null) {
			return Utils.buildResponse("1", "Device " + name + " already existed");
		}
		// A missing type is refused too, as the tests show for a create without -type.
		if (!Arrays.asList(YunosConstant.DEVICES).contains(opts.get("type"))) {
			return Utils.buildResponse("1", "Invalid device type " + opts.get("type") + ", types in "
					+ Arrays.toString(YunosConstant.DEVICES));
		}
		HashMap<String, String> props = new HashMap<String, String>();
		for (String[] row : OPTION_KEYS) {
			String value = opts.get(row[0]);
			// An option that is set always wins; an unset one takes the row's default, or stays
			// null in rows with just two entries. For example, no -ramsize gives "1024" and no
			// -lcddensity leaves density null. Rows with no option name look up the null key, so
			// they normally take their defaults, such as manufacturer "User".
			props.put(row[1], value != null || row.length < 3 ? value : row[2]);
		}
		// Density is the diagonal in pixels over the diagonal in inches, rounded: the defaults
		// 720x1280 at 4.7 give about 1468.6 / 4.7 = 312, and 1080x1920 gives about 2202.9 / 4.7 =
		// 469. A value that is not a number makes parseDouble throw, and nothing here catches it.
		if (props.get(DeviceParser.DENSITY) == null) {
			double width = Double.parseDouble(props.get(DeviceParser.XDIMENSION));
			double height = Double.parseDouble(props.get(DeviceParser.YDIMENSION));
			double inches = Double.parseDouble(props.get(DeviceParser.SCREEN_SIZE));
			props.put(DeviceParser.DENSITY, String.valueOf(Math.round(Math.hypot(width, height) / inches)));
		}
		return saveDevice(props, "Create");
	}

	/**
	 * The given options replace the stored values of a user device; the others are kept.
	 */
	public JSONObject updateDevice(HashMap<String, String> opts) {
		String name = opts.get("name");
		JSONObject res = checkUserDevice(name);
		if (res != null) {
			return res;
		}
		HashMap<String, String> props = new HashMap<String, String>();
		// Starts from every child element stored for this id in the user file, so values no option
		// covers are carried over as stored.
		for (Element device : DeviceParser.parseXMLInner(mUserFile).getRootElement().getChildren()) {
			if (name.equals(device.getAttributeValue("id"))) {
				for (Element child : device.getChildren()) {
					props.put(child.getName(), child.getText());
				}
			}
		}
		for (String[] row : OPTION_KEYS) {
			// Only options that are present are copied. Density is not recomputed here, so a new
			// lcdwidth keeps the stored density unless lcddensity is given too.
			if (row[0] != null && opts.containsKey(row[0])) {
				props.put(row[1], opts.get(row[0]));
			}
		}
		// The old element is removed before the merged values are saved as a new one.
		DeviceParser.deleteDevice(name, mUserFile);
		return saveDevice(props, "Update");
	}

	public JSONObject deleteDevice(String name) {
		JSONObject res = checkUserDevice(name);
		if (res != null) {
			return res;
		}
		if (!DeviceParser.deleteDevice(name, mUserFile)) {
			return Utils.buildResponse("1", "Delete device " + name + " failed");
		}
		return Utils.buildResponse("0", "Delete device " + name + " success");
	}

	public JSONObject checkExist(String name) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("exist", getDeviceInfo(name) != null ? "yes" : "no");
		jsonObject.put("name", name);
		return Utils.buildResponse("0", jsonObject);
	}

	public JSONObject checkProtected(String name) {
		if (getDeviceInfo(name) == null) {
			return Utils.buildResponse("1", "Do not find device " + name);
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("protected", isProtected(name) ? "yes" : "no");
		jsonObject.put("name", name);
		return Utils.buildResponse("0", jsonObject);
	}

	private boolean isProtected(String name) {
		// getDeviceInfo returns the very object held in mAllList, and the built-ins there are the
		// same objects as in mProtectedList. Since DeviceInfo does not override equals, contains
		// finds them by identity.
		return mProtectedList.contains(getDeviceInfo(name));
	}

	/**
	 * The refusal for a name that is unknown or built in, or null for a user device.
	 */
	private JSONObject checkUserDevice(String name) {
		if (getDeviceInfo(name) == null) {
			return Utils.buildResponse("1", "Do not find device " + name);
		}
		if (isProtected(name)) {
			return Utils.buildResponse("1", "Device " + name + " is protected");
		}
		return null;
	}

	private JSONObject saveDevice(HashMap<String, String> props, String action) {
		String name = props.get(DeviceParser.NAME);
		// saveDeviceXML makes no folder, so the folder must be there first.
		new File(mUserFile).getParentFile().mkdirs();
		// A false result gives code 1 with the action in the message, such as "Create device my2
		// failed".
		if (!DeviceParser.addDevice(props, mUserFile)) {
			return Utils.buildResponse("1", action + " device " + name + " failed");
		}
		return Utils.buildResponse("0", action + " device " + name + " success");
	}
}
