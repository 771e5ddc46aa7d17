/*
 * Holds one system-image target and reports whether its directory has the files needed to boot it.
 * A target is its API level, ABI, OS version, device type and directory. Only the seven-argument
 * constructor sets a path, derives the image subdirectory and runs checkValid. The shorter
 * constructors only fill descriptive fields with fixed defaults. getDetails turns the state into
 * JSON with a ready flag and error text.
 */
package com.yunos.target;

import com.yunos.emu.YunosLocation;

import java.io.File;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class TargetInfo {

	static Logger log = Logger.getLogger(TargetInfo.class);
	private String mApiLevel;
	private String mAbiType;
	private String mOsVersion;
	private String mReleaseName;
	private String mType;
	private String mPath;
	private String mImageSysdir;
	private Boolean mValid;
	private String mErrmsg;
	private String mBuildVersion;

	public TargetInfo(String apiLevel) {
		mApiLevel = "level-1";
		mAbiType = "x86";
		mReleaseName = "AliOS";
		mOsVersion = "AliOS4.0";
		mType = "phone";
	}
	
	public TargetInfo(String apiLevel, String abiType) {
		mApiLevel = "level-1";
		mAbiType = abiType;
		mReleaseName = "AliOS";
		mOsVersion = "AliOS4.0";
		mType = "phone";
	}
	
	/**
	 * Used by TargetManager.getTarget to build a descriptor that points at no directory.
	 */
	public TargetInfo(String apiLevel, String abiType, String type) {
		mApiLevel = apiLevel;
		mAbiType = abiType;
		mReleaseName = "AliOS";
		mOsVersion = "AliOS4.0";
		mType = type;
	}
	
	public TargetInfo(String apiLevel, String abiType, String releaseName,
			String osVersion, String type, String path, String buildVersion) {
		mApiLevel = apiLevel;
		mAbiType = abiType;
		mReleaseName = "AliOS";
		mOsVersion = osVersion;
		mType = type;
		mPath = path;
		// mPath must already be set here, since both the subdirectory parse and the file checks
		// read it.
		mImageSysdir = parseImageSysdir();
		mBuildVersion = buildVersion;
		mValid = checkValid();
	}

	/**
	 * Checks run in order and stop at the first missing item, whose description goes into mErrmsg.
	 * A kernel is checked first, and either the goldfish or the ranchu file is enough by existence
	 * alone. Then system.img, userdata.img and build.prop must each be a regular file.
	 */
	public Boolean checkValid() {
		File kernel_goldfish = new File(mPath, TargetManager.TARGET_KERNEL);
		File kernel_ranchu = new File(mPath, TargetManager.TARGET_RANCHU);
		if (!kernel_goldfish.exists() && !kernel_ranchu.exists()) {
			mErrmsg = "Missing kernel file";
			return false;
		}

		File system = new File(mPath, TargetManager.TARGET_SYSTEM);
		if (!system.exists() || !system.isFile()) {
			mErrmsg = "Missing " + system.toString();

			return false;
		}

		File userdata = new File(mPath, TargetManager.TARGET_USERDATA);
		if (!userdata.exists() || !userdata.isFile()) {
			mErrmsg = "Missing " + userdata.toString();

			return false;
		}
		
		File buildprop = new File(mPath, TargetManager.TARGET_BUILD_PROP);
		if (!buildprop.exists() || !buildprop.isFile()) {
			mErrmsg = "Missing " + buildprop.toString();

			return false;
		}

		return true;
	}

	private String parseImageSysdir() {
		String emuhome = YunosLocation.getEmuHome();
		String imageSysdir = null;
		// Gives the path relative to the emulator home: home /opt/emu and path
		// /opt/emu/system-images/phone give system-images/phone, the +1 dropping the separator.
		// Otherwise the tail from the first "system-images" is used, or null if absent.
		if (mPath.startsWith(emuhome)) {
			imageSysdir = mPath.substring(emuhome.length() + 1);
			log.debug(imageSysdir);
		}else {
		    int index = mPath.indexOf(TargetManager.TARGET_PATH_PREFIX); 
		    if(index != -1) { 
		    	imageSysdir = mPath.substring(index);
		    	log.debug(imageSysdir);
		    }
		}
		
		return imageSysdir;
	}
	
	public String getSystemImage(String abi) {
		// Builds <emu home>/system-image/<api level>/<abi>, e.g. level-1 with x86 gives
		// .../system-image/level-1/x86; any other ABI returns null.
		File systemRoot = new File(YunosLocation.getEmuHome(), "system-image");

		if (abi.equals("x86")) {
			File systemImage = new File(systemRoot, mApiLevel);
			systemImage = new File(systemImage, "x86");

			log.debug(systemImage.toString());

			return systemImage.toString();
		} else if (abi.equals("armeabi-v7a")) {
			File systemImage = new File(systemRoot, mApiLevel);
			systemImage = new File(systemImage, "armeabi-v7a");

			log.debug(systemImage.toString());

			return systemImage.toString();
		}

		return null;
	}

	public String getApiLevel() {
		return mApiLevel;
	}
	
	public String getAbiType() {
		return mAbiType;
	}
	
	/**
	 * Any ABI other than x86, armeabi-v7a included, is reported as arm.
	 */
	public String getCpuArch() {
		if (mAbiType.equals("x86")) {
		    return mAbiType;
		}else {
			return "arm";
		}
	}
	
	public String getReleaseName() {
		return mReleaseName;
	}
	
	public String getOsVersion() {
		return mOsVersion;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getImageSysdir() {
		return mImageSysdir;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public Boolean isValid() {
		return mValid;
	}
	
	public String getErrmsg() {
		return mErrmsg;
	}
	
	public String getBuildVersion() {
		return mBuildVersion;
	}
	
	public JSONObject getDetails(){
		JSONObject infos = new JSONObject();
		infos.put("apilevel", mApiLevel);
		infos.put("abi", mAbiType);
		infos.put("releasename", mReleaseName);
		infos.put("osversion", mOsVersion);
		infos.put("type", mType);
		infos.put("path", mPath);
		// ready is "1" with empty error text when all files were found, else "0" with the first
		// missing item.
		if (mValid) {
			infos.put("ready", "1");
			infos.put("errormsg", "");
		}else {
			infos.put("ready", "0");
			infos.put("errormsg", mErrmsg);
		}
		return infos;
	}
}
