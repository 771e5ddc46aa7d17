/*
 * Models one virtual device folder on disk and the emulator that may be running from it. The
 * constructor works in a fixed order. It takes the config properties it is given, reads build.prop
 * and buildversion from the folder, resolves a device from the config and then a target from that
 * device's type, builds a skin, and finally stores a ready flag plus an error message. Runtime
 * state comes only from lock entries in the folder: isRunning looks for any lock, reads a pid from
 * one of them, confirms the pid against the OS process list and removes locks it cannot confirm.
 * kill, wipedata and delete act on the same folder, and toJsonObject and getDetails export the
 * state as JSON.
 */
package com.yunos.avd;

import com.yunos.device.DeviceInfo;
import com.yunos.device.DeviceManager;
import com.yunos.skin.SkinInfo;
import com.yunos.target.TargetInfo;
import com.yunos.target.TargetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AvdInfo {

	/**
	 * Stored by the constructor (OK when the six-argument constructor is used); nothing in this
	 * class reads it back.
	 */
	public static enum AvdStatus {
	    OK,
	    ERROR_PATH,
	    ERROR_CONFIG,
	    ERROR_TARGET_HASH,
	    ERROR_TARGET,
	    ERROR_PROPERTIES,
	    ERROR_IMAGE_DIR,
	    ERROR_DEVICE_MISSING,
	    ERROR_IMAGE_MISSING
	} 
	
    /**
     * One log4j logger shared by all instances.
     */
    static Logger log = Logger.getLogger(AvdInfo.class);
    
    /**
     * Matches build.prop lines of the form "key = value", where the key may hold letters, digits,
     * dot, underscore and hyphen; e.g. "ro.build.id = ABC" gives key "ro.build.id" and value
     * "ABC". The greedy (.*) can take trailing spaces into group 2, which is why parseBuildProp
     * trims it.
     */
    private static final Pattern BUILDPROP_LINE_PATTERN = Pattern.compile(
            "^([a-zA-Z0-9._-]+)\\s*=\\s*(.*)\\s*$");
    
    /**
     * Lock names checked by lockFileExisted and removed by removeLockFile; a lock may be a plain
     * file or a directory holding a "pid" file, as getRunningPid expects.
     */
    public static final String HARDWARE_QEMU_INI_LOCK = "hardware-qemu.ini.lock";
    public static final String USERDATA_QEMU_IMG_LOCK = "userdata-qemu.img.lock";
    public static final String CACHE_IMG_LOCK = "cache.img.lock";
    public static final String SDCARD_IMG_LOCK = "sdcard.img.lock";
    /**
     * Names of generated images and state files in the AVD folder, deleted by wipedata.
     */
    public static final String USERDATA_QEMU_IMG = "userdata-qemu.img";
    public static final String HARDWARE_QEMU_INI = "hardware-qemu.ini";
    public static final String EMULATOR_USER_INI = "emulator-user.ini";
    public static final String CACHE_QCOW = "cache.img.qcow2";
    public static final String SYSTEM_QCOW = "system.img.qcow2";
    public static final String USERDATA_QCOW = "userdata-qemu.img.qcow2";
    
    public static final String VERSION_NUMBER = "version_num.cache";
    public static final String CACHE_IMG = "cache.img";
    public static final String SDCARD_QCOW = "sdcard.img.qcow2";
    /**
     * File in the AVD folder that getCurAvdBuildInfo reads once at construction and wipedata
     * deletes.
     */
    public static final String BUILD_VERSION_FILE = "buildversion";
    
    
    private final String mName;
    private final File mIniFile;
    private final String mFolderPath;
    private final String mTargetHash;
    private final String mAbiType;
    private AvdStatus mStatus;

    private DeviceInfo mDeviceInfo;
    private TargetInfo mTargetInfo;
    private SkinInfo mSkinInfo;
    
    /**
     * Result of checkAvdStatus at construction, never recomputed; when false, mErrorMsg holds the
     * first failing check, otherwise mErrorMsg stays null.
     */
    private boolean mReady;
    private String mErrorMsg;
    
    /**
     * Null when the buildversion file is missing or has no "buildversion=" line.
     */
    private String mCurAvdBuildVersion = null;
    
    /**
     * All the properties declared in the AVD's config.ini
     */
    private final Map<String, String> mProperties;


   
    
    /**
     * All the properties found in the build.prop file.
     */
    private final File mBuildPropFile;
    /**
     * Null when build.prop is missing, unreadable or has no valid key=value line; toJsonObject and
     * getDetails check for null before using it.
     */
    private final Map<String, String> mBuildProps;
    

    

    /**
     * Shortcut that marks the status OK.
     */
    public AvdInfo(String name, File iniFile,
            String folderPath, String targetHash, String abiType,
            Map<String, String> properties) {
        this(name, iniFile, folderPath, targetHash,abiType , properties,
                AvdStatus.OK);
    }
    
    /**
     * Skips blank lines and '#' lines and keeps scanning after a match, so the last matching line
     * wins. Lines that don't match are logged as errors. Any exception is logged and the value
     * found so far is returned; if the file is absent, the result is null.
     */
    private String getCurAvdBuildInfo() {
    		
    		File buildversion = new File(mFolderPath, BUILD_VERSION_FILE);
    		String buildVersion = null;
    		
    		if (buildversion.exists() && buildversion.isFile() ) {
    			BufferedReader reader = null;
    			try {
    				reader = new BufferedReader(new InputStreamReader(new FileInputStream(buildversion)));
    				String line = null;
    				
    				// Because the line is trimmed and matches() must cover it all, "buildversion=
    				// 1.2" yields "1.2"; the \s* after '=' eats the leading space.
    				Pattern VERSION_PATTERN = Pattern.compile("buildversion=\\s*(.*)\\s*$");
    				while ((line = reader.readLine()) != null) {
    					Matcher m = null;
    					line = line.trim();
    					if (line.isEmpty()) {
    						continue;
    					}
    					if (line.charAt(0) == '#') {
    						continue;
    					}
    					
    					m = VERSION_PATTERN.matcher(line);
    					if (m.matches()) {
    						buildVersion = m.group(1);
    						continue;
    					}
    					
    					log.error(line);
    				}
    				reader.close();
    			} catch (Exception e) {
    				log.error(e.getMessage());
				}
    			
    		} // endif
    		
    		return buildVersion;
    }
    

    /**
     * The order is required: mBuildPropFile before parseBuildProp, which reads it; mDeviceInfo
     * before getTargetInfo and the skin, which need its type; checkAvdStatus last, because it
     * inspects every resolved part.
     */
    public AvdInfo(String name, File iniFile,
            String folderPath, String targetHash, String abiType,
            Map<String, String> properties, AvdStatus status) {
        mName = name;
        mIniFile = iniFile;
        mFolderPath = folderPath;
        mTargetHash = targetHash;
        mAbiType = abiType;
        mProperties = properties;
        mStatus = status;
        mBuildPropFile = new File(folderPath, "build.prop");
        mBuildProps = parseBuildProp();
        mDeviceInfo = getDeviceInfo(properties);
        mTargetInfo = getTargetInfo();
        mCurAvdBuildVersion = getCurAvdBuildInfo();
        
        // With no skin.name in the config the name is "noskin"; with no device the skin stays
        // null, which checkAvdStatus then reports.
        String skinName = getOrDefault(mProperties, "skin.name", "noskin");
        if(mDeviceInfo != null)
        	mSkinInfo = new SkinInfo(skinName, mDeviceInfo.getType());
        else
        	mSkinInfo = null;
        
        mReady = checkAvdStatus();
    }
    
    /**
     * Later duplicates of a key overwrite earlier ones through put. Lines that don't match the
     * pattern are logged as errors and skipped. On FileNotFoundException or IOException the result
     * is null.
     */
    private Map<String, String> parseBuildProp() {
    		BufferedReader reader;
    		String line = null;
    		boolean parsed = false;			/* return null when no valid line was parsed */
    		Map<String, String> buildProps = null;

    		reader = null;
        if (mBuildPropFile.exists() && mBuildPropFile.isFile() ) {
	        try {
	        		buildProps = new HashMap<String, String>();
	        		reader = new BufferedReader(new InputStreamReader(new FileInputStream(mBuildPropFile)));
	        		while ((line = reader.readLine()) != null) {
	        			line = line.trim();
	        			log.debug(line);

	        			if (line.isEmpty()) {
        					continue;
        				}
        				if (line.charAt(0) == '#') {
        					continue;
        				}
	        			
	        			Matcher m = BUILDPROP_LINE_PATTERN.matcher(line);
	        			if (m.matches()) {
	        				String key = m.group(1).trim();
	        				String value = m.group(2).trim();
	        				buildProps.put(key, value);
	        				parsed = true;
	        				continue;
	     				}
	        			log.error(line);
	        		}
	        		
	        		reader.close();
	        		// A file holding only comments or blank lines gives null rather than an empty
	        		// map, so the exported "props" is "" in both cases.
	        		if (!parsed) {
	        			return null;
	        		}
	        		return buildProps;
	        } catch (FileNotFoundException e) {
	        		log.error(e.getMessage());
	        } catch (IOException e) {
	        		log.error(e.getMessage());
	        }

        } // end if
    		return null;

    }
    
    /**
     * The checks run in a fixed order and stop at the first failure, so mErrorMsg names only one
     * problem; e.g. with no device the device message is set even though the target is also null
     * then.
     */
    private boolean checkAvdStatus() { //It's used to check if the avd is invalid. If it's invalid,it will return false;otherwise it returns true
    	
    	if(mDeviceInfo == null) {
    		mErrorMsg = "Invalid device type for avd " + mName;
    		return false;
    	}
    	if(mTargetHash == null) {
    		mErrorMsg = "Unknown api level";
    		return false;
    	}
    	if(mSkinInfo == null) {
    		mErrorMsg = "Invalid skin for avd " + mName;
    		return false;
    	}
    	if(mTargetInfo == null) {
    		mErrorMsg = "Missing system image";
    		return false;
    	}else {
    		// A target that was found but fails its own isValid check supplies its own message
    		// through getErrmsg.
    		if(!mTargetInfo.isValid()) {
    			log.info("invalid target");
    			mErrorMsg = mTargetInfo.getErrmsg();
    			return false;
    		}
    	}
    	
    	return true;
    }
    
    
    
    /**
     * Looks the device up by the config key "hw.device.name"; when the key is missing, null is
     * passed to DeviceManager. A new DeviceManager is created on each call.
     */
    private DeviceInfo getDeviceInfo(Map<String, String> properties) {
    	
    	String name = properties.get("hw.device.name");
    	
    	DeviceManager deviceManager = new DeviceManager();
    	return deviceManager.getDeviceInfo(name);
    	
    	
    }
    
    
    /**
     * Returns null without asking TargetManager when no device was resolved, since the lookup
     * needs the device type along with the hash and the ABI.
     */
    private TargetInfo getTargetInfo() {
    		TargetManager targetManager = new TargetManager();
    		
    		if(mDeviceInfo == null) {
    			log.error("invalid device");
    			return null;
    		}
    		return targetManager.getTargetInfo(mTargetHash, mAbiType, mDeviceInfo.getType());
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the path to the .ini file of this Android Virtual Device.
     */
    public String getIniFile() {
        return mIniFile.toString();
    }

    public String getAbiType() {
        return mAbiType;
    }

    public DeviceInfo getDevice() {
        return mDeviceInfo;
    }
    
    public TargetInfo getTarget() {
    	return mTargetInfo;
    }
    
    public SkinInfo getSkinInfo() {
    	return mSkinInfo;
    }
    
    /**
     * Gives an empty string instead of null when no device was resolved.
     */
    public String getType() {
    		return mDeviceInfo != null ? mDeviceInfo.getType() : "";
    }

    /**
     * Returns the absolute path to this Android Virtual Device's properties
     * folder.
     */
    public String getFolderPath() {
        return mFolderPath;
    }
    

    public boolean isReady() {
    		return mReady;

    }
    
    public Map<String, String> getBuildProps() {
        return mBuildProps;
    }
    
    
    /**
     * These getters read config.ini properties and fall back to fixed defaults when a key is
     * absent; e.g. with no "hw.camera.back" the back camera is "none".
     */
    public String getOrientation() {
    		return getOrDefault(mProperties, "hw.initialOrientation", "portrait");
    }
    
    public String getBackCamera() {
		return getOrDefault(mProperties, "hw.camera.back", "none");
    }
    
    public String getFrontCamera() {
    		return getOrDefault(mProperties, "hw.camera.front", "none");
    }
    
    public String getNetSpeed() {
    		return getOrDefault(mProperties, "runtime.network.speed", "full");
    }
    
    public String getNetLatency() {
    		return getOrDefault(mProperties, "runtime.network.latency", "none");
    }
    
    /**
     * Precondition: a device was resolved, since the default RAM size is read from it.
     */
    public String getRamsize() {
    		return getOrDefault(mProperties, "hw.ramSize", mDeviceInfo.getRamsize());
    }
    
    public String getVmheap() {
    		return getOrDefault(mProperties, "vm.heapSize","256");
    }
    
    public String getInternalStorage() {
    		return getOrDefault(mProperties, "disk.dataPartition.size","800");
    }
    
    public String getSdsize() {
    		return getOrDefault(mProperties, "sdcard.size", "1152");
    }
    
    public String getSdpath() {
    		return getOrDefault(mProperties, "sdcard.path", "");
    }
    
    public String getKeyboard() {
    		return getOrDefault(mProperties, "hw.keyboard", "yes");
    }
    
    /**
     * Read once at construction, so later changes to the file are not seen here.
     */
    public String getAvdBuildVersion() {
    		return mCurAvdBuildVersion;
    }
    
    /**
     * Builds the path only; the file may not exist.
     */
    public String getBuildVersionFile() {
    		File buildversion = new File(mFolderPath, BUILD_VERSION_FILE);
    		return buildversion.toString();
    }
    
    /**
     * Exact, case-sensitive match; a null argument gives false.
     */
    public boolean isName(String name) {
    		if(mName.equals(name)) {
    			return true;
    		}
    		return false;
    }
    
    /**
     * Precondition: a device was resolved, since its type is read directly.
     */
    public boolean isType(String type) {
    		if(mDeviceInfo.getType().equals(type)) {
    			return true;
    		}
    		return false;
    }
    
    /**
     * If any lock exists but the pid cannot be confirmed, the locks are treated as stale and
     * deleted, so calling this can change the folder. toJsonObject and getDetails call it too.
     */
    public boolean isRunning() { //first lock file existed and then check the status by pid
    	
    	boolean running;
    	
    	File file = new File(mFolderPath, USERDATA_QEMU_IMG_LOCK);
    	log.debug(file.toString());
    	running = lockFileExisted();
    	if (running) {
    		if (checkStatusByPid()) {
    	    		return true;
    		}
    		/*invalid lock file, remove it*/
    		removeLockFile();
    	}
    	  	
    	return false;
    	
    }
    
    /**
     * Checks all four names without stopping early; either a file or a directory counts.
     */
    public boolean lockFileExisted() {
        File file;
	    boolean ret = false;
	    	    
	    file = new File(mFolderPath, USERDATA_QEMU_IMG_LOCK);
	    log.debug(file.toString());
	    if(file.exists() )
	       ret = true;
	    file = new File(mFolderPath, HARDWARE_QEMU_INI_LOCK);
	    if(file.exists())
	        ret = true;
	    file = new File(mFolderPath, CACHE_IMG_LOCK);
	    if(file.exists())
	       ret = true;
	    file = new File(mFolderPath, SDCARD_IMG_LOCK);
	    if(file.exists())
	        ret = true;
	    
	    return ret;
    }
    
    /**
     * "0" from getRunningPid means no pid is known. A line counts only if it contains the pid and
     * also "emulator" or "qemu-system". On Windows the whole task list is scanned, so there the pid
     * must stand alone between spaces; elsewhere "ps -p" limits the output to that pid. An I/O
     * error is treated as not running.
     */
    public boolean checkStatusByPid() {
	    String pid = getRunningPid();
	    
	    if (pid.equals("0")) {
	    	return false;
	    }
	    	    
	    // The OS is chosen by looking for "win" in the lower-cased os.name.
	    if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {
	        try {
	    			Process proc;
	    			BufferedReader br = null;
				
				proc = Runtime.getRuntime().exec("tasklist");
				br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String info = br.readLine();
				while(info != null) {
					// Padding both sides with spaces lets a pid at the start or end of a line
					// match while rejecting partial numbers; e.g. pid "12" does not match a line
					// with "123".
					if((" " + info + " ").indexOf(" " + pid + " ") >= 0) {
						if(info.indexOf("emulator") >=0|| info.indexOf("qemu-system") >=  0 ) {
							// The listing process is destroyed before returning so it does not
							// linger.
							proc.destroy();
							return true;
						}
					}
					info = br.readLine();
				}
				proc.destroy();
			} catch (IOException e) {
				log.error(e.getMessage());
				
			}
	    }else {
	        try {
	    			Process proc;
	    			BufferedReader br = null;
				
				proc = Runtime.getRuntime().exec("ps -p " + pid);
				br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String info = br.readLine();
				while(info != null) {
					if(info.indexOf(pid) >= 0) {
						if(info.indexOf("emulator") >=0 || info.indexOf("qemu-system") >= 0) {
							log.debug("got proc = " + info);
							proc.destroy();
							return true;
						}
					}
					
					info = br.readLine();
				}
				proc.destroy();
			} catch (IOException e) {
				log.error(e.getMessage());
			}
	    }//end if
	    
	    return false;
    }
    
    /**
     * Each lock found is removed through deleteDir, which deletes a plain file directly or empties
     * and removes a lock directory.
     */
    public void removeLockFile() {
	    
    	File file;
    	log.debug("remove lock file");
	    file = new File(mFolderPath, USERDATA_QEMU_IMG_LOCK);
	    log.debug(file.toString());
	    if(file.exists()){
	    	log.debug("remove");
	    	deleteDir(file);
	    }
	    
	    file = new File(mFolderPath, HARDWARE_QEMU_INI_LOCK);
	    log.debug(file.toString());
	    if(file.exists()) {
	    	log.debug(file.toString());
	    		deleteDir(file);
	    }
	    
	    file = new File(mFolderPath, HARDWARE_QEMU_INI_LOCK);
	    new File(file, "pid");
	    if(file.isFile() && file.exists())
	    	file.delete();
	    
	    file = new File(mFolderPath, CACHE_IMG_LOCK);
	    if(file.exists()) {
	    	deleteDir(file);
	    }
	    
	    file = new File(mFolderPath, SDCARD_IMG_LOCK);
	    if(file.exists()) {
	    	deleteDir(file);
	    }
	    
	    
    }
    
    /**
     * Prefers hardware-qemu.ini.lock and falls back to userdata-qemu.img.lock; a directory lock is
     * read through its "pid" child. E.g. a directory hardware-qemu.ini.lock whose "pid" file holds
     * " 4321" gives "4321". When only the cache or sdcard lock exists, lockFileExisted is true but
     * no pid is found, and the result is "0".
     */
    public String getRunningPid() {
    	
	    File file;
	    String pid = "0";
	    if ( ! lockFileExisted()) {
	    		return pid;
	    }
	    file  = new File(mFolderPath, HARDWARE_QEMU_INI_LOCK);
	    if(!file.exists()) {
	    		file = new File(mFolderPath, USERDATA_QEMU_IMG_LOCK);
	    }
	    if(!file.exists()) {
	    	log.error("do not find pid");
	    	return pid;
	    }
	    
	    if (file.isDirectory()) {
	    	file = new File(file, "pid");
	    }
	    
		log.debug(file.toString());
	    if(file.isFile()) {
    			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String firstLine = reader.readLine();
				// An empty file gives null here, which falls through to the reset to "0" below.
				pid = firstLine != null ? firstLine.trim() : null;
				log.error("close reader=====");
				reader.close();
				if(pid != null) {
					log.debug(pid);
					return pid;
				}
			} catch (FileNotFoundException e) {
				log.error(e.getMessage());
			} catch (IOException e) {
				log.error(e.getMessage());
			}
			// Reached only when reading failed or the file was empty.
			pid = "0";

			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					log.error(e.getMessage());
				}
			}
    }
	    return pid;
    }
    
    /**
     * Returns true when no pid is known, since there is nothing to kill. The kill is forced
     * (taskkill /f or kill -9). Only a failure to start the command returns false; the command's
     * exit status is not read, so true does not prove the process ended.
     */
    public boolean kill() {
        String cmd;
        String pid;
		
        pid = getRunningPid();
        if (pid.equals("0")) {
        		return true;
        }
        
        if (System.getProperty("os.name").toLowerCase().indexOf("win") != -1) {
        		cmd = "taskkill /PID " + pid + " /f";
        } else {
        		cmd = "kill -9 " + pid;
        }
        
        try {
	    		log.debug(cmd);
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
	    		log.error(e.getMessage());
			return false;
		}
        
        return true;
    }

    
    /**
     * Removes generated images and state files but keeps the config and the folder. Only a failed
     * delete of the userdata image stops it with false, leaving the later files untouched; the
     * other deletes ignore their results.
     */
    public boolean wipedata() {
    	
    	File folder = new File(mFolderPath);

    	/*
    	 *  userdata-qemu.img
    	 */
    	File userdataImg = new File(folder, USERDATA_QEMU_IMG);
    	if (userdataImg.exists() && userdataImg.isFile()) {
    		if (! userdataImg.delete()) {
    			log.debug("delete failed");
    			return false;
    		}
    	}
    	
    	/*
    	 * hardware-qemu.ini
    	 */
    	File hardwareIni = new File(folder, HARDWARE_QEMU_INI);
    	if (hardwareIni.exists() && hardwareIni.isFile()) {
    		hardwareIni.delete();
    	}

    	File emulatorIni = new File(folder, EMULATOR_USER_INI);
    	if (emulatorIni.exists() && emulatorIni.isFile()) {
    		emulatorIni.delete();
    	}
    	
    	File systemQcow = new File(folder, SYSTEM_QCOW);
    	if (systemQcow.exists() && systemQcow.isFile()) {
    		systemQcow.delete();
    	}
    	
    	File userdataQcow = new File(folder, USERDATA_QCOW);
    	if (userdataQcow.exists() && userdataQcow.isFile()) {
    		userdataQcow.delete();
    	}
    	
    	File cacheQcow = new File(folder, CACHE_QCOW);
    	if (cacheQcow.exists() && cacheQcow.isFile()) {
    		cacheQcow.delete();
    	}
    	
    	File versionNumber = new File(folder, VERSION_NUMBER);
    	if (versionNumber.exists() && versionNumber.isFile()) {
    		versionNumber.delete();
    	}
    	
    	File cacheImg = new File(folder, CACHE_IMG);
    	if (cacheImg.exists() && cacheImg.isFile()) {
    		cacheImg.delete();
    	}
    	

    	File sdcardQcow = new File(folder, SDCARD_QCOW);
    	if (sdcardQcow.exists() && sdcardQcow.isFile()) {
    		sdcardQcow.delete();
    	}
    	
    	/*
    	 * buildversion
    	 */
    	File buildversion = new File(folder, BUILD_VERSION_FILE);
    	if (buildversion.exists() && buildversion.isFile()) {
    		buildversion.delete();
    	}
    	
    	return true;
    }
    
    /**
     * Removes the .ini file and then the whole folder; if deleting the .ini fails, the folder is
     * kept. A missing .ini is skipped.
     */
    public boolean delete() {
    	
    	if (mIniFile.isFile() && mIniFile.exists()) {
	    	if (!mIniFile.delete()) {
					log.debug("delete " + mIniFile.toString() + " failed");
	    			return false;
	    	}
    	}
    	
    	
    	if (!deleteDir(new File(mFolderPath))) {
    		log.debug("delete " + mFolderPath + " failed");
    		return false;
    	}
    	
    	return true;
    }
    
    
    // Deletes all files and subdirectories under dir.
    // Returns true if all deletions were successful.
    // If a deletion fails, the method stops attempting to delete and returns false.
    private  boolean deleteDir(File dir) {
        // Also called on single lock files, where the directory branch is skipped and the file is
        // deleted directly.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                       return false;
                }
            }
        }
    
        // The directory is now empty so delete it
        return dir.delete();
    }
    
    /**
     * Target and device fields fall back to "" when null, but "device" and "density" come straight
     * from the config; org.json's put with a null value leaves those keys out.
     */
    public JSONObject toJsonObject() {
    		
    		
    		
    		JSONObject infos = new JSONObject();
    		infos.put("name", mName);
    		infos.put("folderpath", mFolderPath);
    		
    		if(mTargetInfo != null) {
    			infos.put("apilevel", mTargetInfo.getApiLevel());
        		infos.put("abi", mAbiType);
        		infos.put("osversion", mTargetInfo.getOsVersion());
    		}else {
    			infos.put("apilevel", "");
    			infos.put("abi", "");
    			infos.put("osversion", "");
    		}
    		
    		
    		if(mDeviceInfo != null) {
    			infos.put("type", mDeviceInfo.getType());
        		infos.put("lcdwidth", mDeviceInfo.getLcdWidth());
        		infos.put("lcdheight", mDeviceInfo.getLcdHeight());
    		}
    		else {
    			infos.put("type", "");
    			infos.put("lcdwidth", "");
        		infos.put("lcdheight", "");
    		}
    		
    		infos.put("device", mProperties.get("hw.device.name"));
    		
    		
    		infos.put("density", mProperties.get("hw.lcd.density"));
    		
    		
    		infos.put("status", isRunning() ? "running" : "stopped");
    		
    		infos.put("graphics", getOrDefault(mProperties,"hw.gpu.mode", "host"));
    		// Joins entries as "k=v;" and drops the final ';'; e.g. {a=1, b=2} gives "a=1;b=2", in
    		// HashMap iteration order, which is not fixed.
    		String props = "";
    		if (mBuildProps != null) {
	    		for(Map.Entry<String, String> entry :  mBuildProps.entrySet()) {
	    			props += entry.getKey() + "=" + entry.getValue() + ";";
	    		}

	    		if (props.length() != 0) {
	    			props = props.substring(0, props.length() - 1);
	    		}
    		}
    		infos.put("props", props);
    		
    		// Ready is exported as the string "1" or "0", with the stored message when not ready.
    		if (mReady) {
    			infos.put("ready", "1");
    			infos.put("errormsg", "");
    		}else {
    			infos.put("ready", "0");
    			infos.put("errormsg", mErrorMsg);

    		}
    		
    		return infos;
    }
    
    /**
     * Unlike toJsonObject, device name and density come from the resolved device, and every
     * hardware setting has a default.
     */
    public JSONObject getDetails() {
    		
    		
    		
		JSONObject infos = new JSONObject();
		infos.put("name", mName);
		infos.put("folderpath", mFolderPath);
		infos.put("status", isRunning() ? "running" : "stopped");

		if(mDeviceInfo != null) {
			infos.put("type", mDeviceInfo.getType());
			infos.put("device", mDeviceInfo.getName());
			infos.put("lcdwidth", mDeviceInfo.getLcdWidth());
    		infos.put("lcdheight", mDeviceInfo.getLcdHeight());
			infos.put("density", mDeviceInfo.getDensity());
		}  else {
			infos.put("type", "");
			infos.put("device", "");
			infos.put("lcdwidth", "");
    		infos.put("lcdheight", "");
			infos.put("density", "");
		}
    		
    		
    		
		if(mTargetInfo != null) {
			infos.put("apilevel", mTargetInfo.getApiLevel());
    		infos.put("abi", mAbiType);
    		infos.put("osversion", mTargetInfo.getOsVersion());
		}else {
			infos.put("apilevel", "");
			infos.put("abi", "");
			infos.put("osversion", "");
		}

		
		String props = "";
		if (mBuildProps != null) {
    		for(Map.Entry<String, String> entry :  mBuildProps.entrySet()) {
    			props += entry.getKey() + "=" + entry.getValue() + ";";
    		}
    		
    		if (props.length() != 0) {
    			props = props.substring(0, props.length() - 1);
    		}
		}
		infos.put("props", props);
		// The orientation default depends on type: "portrait" for "tablet", "landscape" otherwise;
		// getOrientation always defaults to "portrait".
		if (mDeviceInfo != null && mDeviceInfo.getType().equals("tablet")) {
			infos.put("orientation", getOrDefault(mProperties, "hw.initialOrientation", "portrait"));
		} else {
			infos.put("orientation", getOrDefault(mProperties, "hw.initialOrientation", "landscape"));
		}
		infos.put("backcamera", getOrDefault(mProperties, "hw.camera.back", "none"));
		infos.put("frontcamera", getOrDefault(mProperties, "hw.camera.front", "none"));
		infos.put("netlatency", getOrDefault(mProperties, "runtime.network.latency", "none"));
		infos.put("netspeed", getOrDefault(mProperties, "runtime.network.speed", "full"));
		
		infos.put("sdcardsize", getOrDefault(mProperties, "sdcard.size", "1152"));
		infos.put("vmheap", getOrDefault(mProperties, "vm.heapSize","256"));
		infos.put("internalstorage", getOrDefault(mProperties, "disk.dataPartition.size","800"));
		infos.put("keyboard", getOrDefault(mProperties, "hw.keyboard", "yes"));
		
		// These defaults come from the device when one was resolved, else "".
		infos.put("ramsize", getOrDefault(mProperties, "hw.ramSize", mDeviceInfo != null ? mDeviceInfo.getRamsize() : ""));
		
		infos.put("sdcard", getOrDefault(mProperties, "hw.sdCard", mDeviceInfo != null ? mDeviceInfo.getSdcard() : ""));
		
		infos.put("skin", getOrDefault(mProperties, "skin.name", mDeviceInfo != null ? mDeviceInfo.getSkin() : ""));
		
		infos.put("graphics", getOrDefault(mProperties,"hw.gpu.mode", "host"));
		
		if (mReady) {
			infos.put("ready", "1");
			infos.put("errormsg", "");
		}else {
			infos.put("ready", "0");
			infos.put("errormsg", mErrorMsg);
		}
    		
    		return infos;
    }
    
    /**
     * Only null counts as missing; an empty-string value is returned as it is. The map must not be
     * null.
     */
    private String getOrDefault(Map<String, String> obj, String key, String defaultValue) {
    	
    	String value = obj.get(key);
		if(value == null) {
			return defaultValue;
		}else {
			return value;
		}
    } 
    
    
    /**
     * Always returns an empty object.
     */
    public JSONObject propDetails() {
    	
    	JSONObject infos = new JSONObject();
    	
    	return infos;
    }
    
    public String getErrorMsg() {
    	return mErrorMsg;
    }
    
    /**
     * Prints to standard output rather than to the logger.
     */
    public void dump() {
        System.out.println(
        		"=============AvdInfos Dump Begin================");
    	System.out.println(mName);
    	System.out.println(mIniFile.toString());
    	System.out.println(mAbiType);
    	System.out.println(mTargetHash);
    	System.out.println(mFolderPath);
    	System.out.println(
    			"=============AvdInfos Dump End================");

    	
    }
    
}
