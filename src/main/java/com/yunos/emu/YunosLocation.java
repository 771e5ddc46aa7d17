/*
 * Finds the emulator home from where this class was loaded, then builds paths to its avd, tools,
 * resources, device, skin and log locations. getYunOSEmuHome is the single root; every other
 * getter joins a fixed name onto it or onto another getter's result. Tool names get an .exe suffix
 * when the lowercased os.name starts with win.
 */
package com.yunos.emu;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

//YunOS location finder
public class YunosLocation {
	static Logger log = Logger.getLogger(YunosLocation.class);
	public static final String YUNOS_FOLDER = ".alios";
	/**
	 * When loaded from a jar, the home is two folders above the jar and must end in emulator, or
	 * null is returned. Example: /sdk/emulator/lib/emu.jar becomes /sdk/emulator/lib, then
	 * /sdk/emulator. A class folder location is used as it is.
	 */
	public static String getYunOSEmuHome() {
		// set emulator home
	    URL url = YunosLocation.class.getProtectionDomain().getCodeSource().getLocation();
	    String filePath = null;
	    try {
	      // URL paths escape characters such as spaces as %20; decoding turns them back so File
	      // can find the real folder.
	      filePath = URLDecoder.decode(url.getPath(), "utf-8");
	    }catch(Exception e){
	    	log.error(e.getMessage());
	    	return null;
	    }
	    
	    if (filePath.endsWith(".jar")) {
	      filePath = filePath.substring(0, filePath.lastIndexOf("/"));
	      filePath = filePath.substring(0, filePath.lastIndexOf("/"));
	      if (!filePath.endsWith("emulator")) {
	    	  log.error("get emulator home failed");
	    	  return null;
	      }
	      log.debug(filePath);
	    }
	    // Converting through File gives the path in the platform's absolute form before it is
	    // logged and returned.
	    java.io.File file = new java.io.File(filePath);
	    filePath = file.getAbsolutePath();
	    log.debug(filePath);
	    return filePath;
	}
	
	public static String getEmuHome() {
		String emuHome = YunosLocation.getYunOSEmuHome();
		return emuHome;
	}
	
	// Get AVDs home: 
	public static String getAvdHome() {
		// If no home is found, emuHome is null and File with a null parent holds just the child,
		// so the result is the relative path avd.
		String emuHome = getEmuHome();
		File avdHome = new File(emuHome, "avd");
		return avdHome.toString();
	}
	
	// Get tools home
	public static String getToolsHome() {
		String emuHome = getEmuHome();
		File toolsHome = new File(emuHome, "tools");
		return toolsHome.toString();
	}
	
	// Get emulator executable
	public static String getEmulatorMain() {
		File toolsHome = new File(getToolsHome());
		String osname = System.getProperty("os.name").toLowerCase();
		String emulator = "";
		if (osname.startsWith("win")) {
			emulator = "emulator.exe";
		} else {
			emulator = "emulator";
		}
		
		// An absent tools folder gives the bare executable name, leaving the lookup to the system
		// path.
		if (!toolsHome.exists()) return emulator; // use system default
		
		return new File(toolsHome, emulator).toString();
	}
	
	// Get resources home: 
	public static String getResourcesRoot() {
		String emuHome = getEmuHome();
		File resourcesRoot = new File(emuHome, "resources");
		log.debug(resourcesRoot.toString());
		return resourcesRoot.toString();
	}
	
	public static String getDeviceRoot() {
		File deviceRoot = new File(getResourcesRoot(), "device");
		log.debug(deviceRoot.toString());
		return deviceRoot.toString();
	}
	
	
	public static String getSkinRoot() {
		File skinRoot = new File(getResourcesRoot(), "skin");
		log.debug(skinRoot.toString());
		return skinRoot.toString();
	}
	
	public static String getMksdCardTool() {
		String toolsHome = getToolsHome();
		String osname = System.getProperty("os.name").toLowerCase();
		String toolName = null;
		if (osname.startsWith("win")) {
			toolName = "mksdcard.exe";
		} else {
			toolName = "mksdcard";
		}
		// Unlike getEmulatorMain, there is no fallback here: the tools path is returned whether or
		// not it exists.
		return new File(toolsHome, toolName).toString();
	}
	
	public static String getEmulatorCheck() {
		String toolsHome = getToolsHome();
		String osname = System.getProperty("os.name").toLowerCase();
		String toolName = null;
		if (osname.startsWith("win")) {
			toolName = "emulator-check-accel.exe";
		} else {
			toolName = "emulator-check-accel";
		}
		return new File(toolsHome, toolName).toString();
	}
	
	public static String getEmuLogFile() {
		String emuHome = getEmuHome();
		// The log file sits directly in the emulator home, not under tools or resources.
		File logfile = new File(emuHome, "emulogs.txt");
		return logfile.toString();
	}

}
