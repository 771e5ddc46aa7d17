package com.yunos.emu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	static Logger log = Logger.getLogger(Utils.class);

	public static JSONObject buildResponse(String code, String msg) {
		JSONObject res = new JSONObject();
		res.put("code", code);
		res.put("msg", msg);
		return res;
	}

	public static JSONObject buildResponse(String code, JSONObject json) {
		JSONObject res = new JSONObject();
		res.put("code", code);
		res.put("results", json);
		return res;
	}

	public static JSONObject buildResponse(String code, JSONArray json) {
		JSONObject res = new JSONObject();
		res.put("code", code);
		res.put("results", json);
		return res;
	}

	/**
	 * The text after VERSION_VERB on the first line of CHANGELOG.txt that holds it, or null.
	 */
	public static String getEmuVersion() {
		File changeLog = new File(YunosLocation.getEmuHome(), YunosConstant.CHANGE_LOG);
		for (String line : readLines(changeLog)) {
			int index = line.indexOf(YunosConstant.VERSION_VERB);
			if (index != -1) {
				return line.substring(index + YunosConstant.VERSION_VERB.length()).trim();
			}
		}
		return null;
	}

	public static boolean checkEnv() {
		return YunosLocation.getEmuHome() != null;
	}

	/**
	 * Runs the acceleration check tool; "msg" holds its output, or the error when it can't run.
	 */
	public static JSONObject checkAccel() {
		try {
			Process proc = new ProcessBuilder(YunosLocation.getEmulatorCheck()).redirectErrorStream(true).start();
			String out = String.join("\n", readLines(proc.getInputStream()));
			return buildResponse(proc.waitFor() == 0 ? "0" : "1", out);
		} catch (Exception e) {
			log.error(e.getMessage());
			return buildResponse("1", "Check accel failed: " + e.getMessage());
		}
	}

	/**
	 * Whether the hypervisor driver is there: /dev/kvm on Linux, the intelhaxm service on Windows,
	 * the haxm kernel extension on macOS.
	 */
	public static boolean checkHAXM() {
		String platform = getPlatform();
		if (platform.equals("linux")) {
			return new File("/dev/kvm").exists();
		}
		String[] cmd = platform.equals("windows") ? new String[] {"sc", "query", "intelhaxm"}
				: new String[] {"kextstat"};
		String mark = platform.equals("windows") ? "RUNNING" : "haxm";
		try {
			for (String line : readLines(Runtime.getRuntime().exec(cmd).getInputStream())) {
				if (line.contains(mark)) {
					return true;
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return false;
	}

	/**
	 * The hardware address of the first up, non-loopback interface that has one, or null.
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (!ni.isUp() || ni.isLoopback() || mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}

	/**
	 * The guest's serial number for a host MAC, such as "androidboot.serialno=02FC00000001".
	 */
	public static String genSerialno(String mac) {
		if (mac == null) {
			return null;
		}
		return "androidboot.serialno=" + mac.replace(":", "").toUpperCase();
	}

	public static String getVINString() {
		List<String> lines = readLines(new File(YunosLocation.getEmuHome(), YunosConstant.VINString));
		return lines.isEmpty() ? "" : lines.get(0).trim();
	}

	public static String getPlatform() {
		String osname = System.getProperty("os.name").toLowerCase();
		if (osname.startsWith("win")) {
			return "windows";
		} else if (osname.startsWith("mac")) {
			return "mac";
		}
		return "linux";
	}

	/**
	 * Deletes a file, or a folder with all it holds; true when all is gone.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!deleteDir(child)) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * The lines of a file, none when it is missing or unreadable.
	 */
	private static List<String> readLines(File file) {
		try {
			return readLines(new FileInputStream(file));
		} catch (IOException e) {
			log.debug(e.getMessage());
			return new ArrayList<String>();
		}
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		reader.close();
		return lines;
	}
}
