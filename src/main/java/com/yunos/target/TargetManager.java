/*
 * Finds emulator system-image targets at construction by walking <emu home>/system-images
 * recursively for files named build.prop. Each file is parsed into key/value properties and
 * becomes a TargetInfo whose path is the file's directory. The list then serves JSON listings
 * filtered by device type, and exact lookups by API level, ABI and type. A build.prop that cannot
 * be read or lacks the needed properties is logged and left out.
 */
package com.yunos.target;

import com.yunos.emu.YunosLocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TargetManager {

	static Logger log = Logger.getLogger(TargetManager.class);

	/**
	 * The directory scanned under the emulator home, and the marker TargetInfo uses to cut the
	 * image subdirectory out of a path.
	 */
	public static final String TARGET_PATH_PREFIX = "system-images";
	public static final String TARGET_KERNEL = "kernel-qemu";
	public static final String TARGET_RANCHU = "kernel-ranchu";
	public static final String TARGET_RAMDISK = "ramdisk.img";
	public static final String TARGET_SYSTEM = "system.img";
	public static final String TARGET_USERDATA = "userdata.img";

	public static final String TARGET_APILEVEL_1 = "level-1";
	public static final String TARGET_ABI_ARM = "armeabi-v7a";
	public static final String TARGET_ABI_X86 = "x86";
	public static final String TARGET_BUILD_PROP = "build.prop";
	public static final String RO_YUNOS_VERSION = "ro.yunos.version";
	public static final String RO_YUNOS_SDK_VERSION = "ro.yunos.sdk.version";
	public static final String RO_YUNOS_PROJECT_NAME = "ro.yunos.project.name";
	public static final String RO_YUNOS_TARGET_ARCH = "ro.yunos.target.arch";
	public static final String RO_YUNOS_BUILD_VERSION = "ro.yunos.build.version";

	public static final String API_LEVEL_PREFIX = "level-";
	public static final String OS_VERSION_PREFIX = "AliOS";
	public static final String DEFAULT_RELEASE_NAME = "AliOS";

	private final ArrayList<TargetInfo> mAllTargetList = new ArrayList<TargetInfo>();

	/**
	 * Keys are letters, digits, dot, underscore or dash, with optional spaces around '='. So
	 * "ro.yunos.sdk.version = 2" gives key ro.yunos.sdk.version and value 2.
	 */
	private static final Pattern BUILDPROP_LINE_PATTERN = Pattern.compile(
			"^([a-zA-Z0-9._-]+)\\s*=\\s*(.*)\\s*$");

	public TargetManager() {
		buildTargetList(mAllTargetList);
	}

	public JSONObject listTarget(String type) {
		JSONObject res = new JSONObject();
		JSONArray infos = new JSONArray();
		log.debug(type);

		boolean checkType = false;
		// Anything other than "all" filters by device type; targets are listed whether or not
		// their files passed the checks, with getDetails carrying the ready flag.
		if (!type.equals("all")) {
			log.error("check type");
			checkType = true;
		}

		int i = 0;
		for (TargetInfo info : mAllTargetList) {
			log.debug(info.getDetails());
			if (checkType) {
				if (type.equals(info.getType())) {
					log.error("add target " + info.getType());
					infos.put(i, info.getDetails());
					i++;
				}
			} else {
				infos.put(i, info.getDetails());
				i++;
			}
		}

		res.put("code", "0");
		res.put("results", infos);

		return res;
	}

	/**
	 * All three values must equal the target's fields; among equal targets the first in scan order
	 * wins.
	 */
	public TargetInfo getTargetInfo(String apiLevel, String abi, String type) {
		for (TargetInfo target : mAllTargetList) {
			if (apiLevel.equals(target.getApiLevel())
					&& abi.equals(target.getAbiType())
					&& type.equals(target.getType())) {
				log.debug("find target");
				return target;
			}
		}

		log.info("Do not find targt api:" + apiLevel + " abi:" + abi + " type:" + type);
		return null;
	}

	private JSONObject buildResponse(String code, String msg) {
		log.debug("code = " + code + ",msg:" + msg);
		JSONObject res = new JSONObject();
		res.put("code", code);
		res.put("msg", msg);

		return res;
	}

	private JSONObject buildResponse(String code, JSONObject json) {
		JSONObject res = new JSONObject();
		res.put("code", code);
		res.put("results", json);

		return res;
	}

	private void buildTargetList(ArrayList<TargetInfo> allList) {
		ArrayList<File> buildProps = buildPropfileList(TARGET_BUILD_PROP);
		if (null != buildProps) {
			for (File buildprop : buildProps) {
				log.debug(buildprop.toString());
				TargetInfo targetInfo = parseTargetInfo(buildprop);
				if (null != targetInfo) {
					log.debug(targetInfo.getAbiType());
				}
				if (null != targetInfo && !allList.contains(targetInfo)) {
					log.debug("add target " + targetInfo.getAbiType());
					allList.add(targetInfo);
				}
			}
		}
	}

	private ArrayList<File> buildPropfileList(String targetName) {
		ArrayList<File> filelist = new ArrayList<File>();
		File imageDir = new File(YunosLocation.getEmuHome(), TARGET_PATH_PREFIX);
		log.debug(imageDir.toString());
		if (!imageDir.exists() || !imageDir.isDirectory()) {
			log.info(imageDir.toString() + " is not a dir");
			return null;
		}

		getFileList(filelist, imageDir, targetName);

		return filelist;
	}

	/**
	 * Depth-first: every subdirectory is descended and only files named exactly targetName are
	 * collected; a null from listFiles adds nothing.
	 */
	private void getFileList(ArrayList<File> filelist, File dir,
			String targetName) {
		if (!dir.isDirectory()) {
			log.debug(dir.toString() + " is not a dir");
			return;
		}

		File[] files = dir.listFiles();
		if (null != files) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (files[i].isDirectory()) {
					getFileList(filelist, files[i], targetName);
				} else if (fileName.equals(targetName)) {
					String strFileName = files[i].getAbsolutePath();
					log.debug(strFileName);

					filelist.add(files[i]);
				}
			}
		}

	}

	private TargetInfo parseTargetInfo(File buildprop) {
		BufferedReader reader = null;
		try {
			String line = null;
			Map<String, String> map = new HashMap<String, String>();

			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(buildprop)));
			// Lines are trimmed first, so blank and '#' lines are skipped regardless of
			// indentation; a repeated key keeps its last value.
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}

				if (line.charAt(0) == '#') {
					continue;
				}

				Matcher m = BUILDPROP_LINE_PATTERN.matcher(line);
				if (m.matches()) {
					String key = m.group(1);
					String value = m.group(2);
					map.put(key, value);
				} else {
					log.error(line);
				}
			}

			reader.close();
			// Missing version keys fall back to 4.0.0 and 1, while a missing project name rejects
			// the file.
			String osVersion = getOrDefault(map, RO_YUNOS_VERSION, "4.0.0");
			String sdkVersion = getOrDefault(map, RO_YUNOS_SDK_VERSION, "1");
			String projectName = map.get(RO_YUNOS_PROJECT_NAME);
			String arch = map.get(RO_YUNOS_TARGET_ARCH);
			String buildVersion = map.get(RO_YUNOS_BUILD_VERSION);

			if (null == projectName) {
				log.error("miss project name");
				return null;
			}
			log.debug(projectName);

			String[] items = projectName.split("\\.");

			// The type is the name of the directory holding build.prop, e.g.
			// .../system-images/phone/build.prop gives phone. The first dotted part of the project
			// name is used only if that lookup throws.
			String type = null;
			try {
				File dirname = new File(buildprop.getParent());
				type = dirname.getName();
			} catch (Exception e) {
				type = items[0];
			}

			log.debug(type);

			String abi = null;
			// ro.yunos.target.arch wins; without it the fourth dotted part of the project name is
			// taken, e.g. "a.b.c.x86" gives x86.
			if (arch == null) {
				if (items.length > 3) {
					abi = items[3];
				}
			} else {
				abi = arch;
			}

			// Only arm and x86 are accepted, arm being stored as armeabi-v7a; any other value
			// drops the target.
			if (abi.equals("arm")) {
				abi = TARGET_ABI_ARM;
			} else if (abi.equals("x86")) {
				abi = TARGET_ABI_X86;
			} else {
				log.debug("Invalid abi type " + abi);
				return null;
			}

			String path = buildprop.getParent();
			log.debug(path);

			log.debug("abi=" + abi + ",apilevel=" + sdkVersion + ",type="
					+ type);
			// Values are stored with prefixes: sdk version 2 and version 4.1.0 become level-2 and
			// AliOS4.1.0.
			return new TargetInfo(API_LEVEL_PREFIX + sdkVersion, abi,
					DEFAULT_RELEASE_NAME, OS_VERSION_PREFIX + osVersion, type,
					path, buildVersion);

		} catch (FileNotFoundException e) {
			log.error(e.getMessage());
			return null;
		} catch (IOException e) {
			log.error(e.getMessage());
			return null;
		} catch (Exception e) {
			log.error(e.getMessage());
			return null;
		}
	}

	/**
	 * Makes a descriptor from the three values without consulting the scanned list or the disk, so
	 * it has no path and no validity result.
	 */
	public static TargetInfo getTarget(String apiLevel, String abiType,
			String type) {
		TargetInfo targetInfo = new TargetInfo(apiLevel, abiType, type);
		return targetInfo;
	}
	
	/**
	 * Only an absent key takes the default; a present key keeps its value.
	 */
	private String getOrDefault(Map<String,String> obj, String key, String defaultValue) {
		String value = obj.get(key);
		if (null == value) {
			return defaultValue;
		}
		
		return value;
    }

}
