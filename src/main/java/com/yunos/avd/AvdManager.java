/*
 * Manages emulator virtual devices, each stored as a name.ini pointer file plus a name.avd folder
 * under the avd home. The constructor scans these into an in-memory list once. The public methods
 * then create, update, run, stop, wipe, list, query and delete devices, and each answers with a
 * JSON object whose "code" is "0" on success or "1" on failure. Creation and update first check
 * the name, device and target, then hand off to writeAvd, which writes the pointer ini, the sdcard
 * image, config.ini and build.prop in that order. runAvd runs its checks, builds the emulator
 * argument list and launches it. Only the constructor fills mAllAvdList, so avds this instance
 * creates or deletes later do not show up in its own lookups.
 */
package com.yunos.avd;

import com.yunos.device.DeviceInfo;
import com.yunos.device.DeviceManager;
import com.yunos.emu.Utils;
import com.yunos.emu.YunosLocation;
import com.yunos.skin.SkinInfo;
import com.yunos.skin.SkinManager;
import com.yunos.target.TargetInfo;
import com.yunos.target.TargetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AvdManager {

	/** AVD中运行模拟器的Log */
    static Logger log =Logger.getLogger(AvdManager.class);
    
    /** Installation path for Android Virtual devices */
    private String mAvdHome;
	
    
    
	/**
	 * Group 1 is a key of letters, digits, dot, underscore or hyphen, and group 2 is everything
	 * after the '=' and optional spaces; for example "hw.ramSize = 1024" gives key "hw.ramSize"
	 * and value "1024".
	 */
	private static final Pattern INI_LINE_PATTERN = Pattern.compile("^([a-zA-Z0-9._-]+)\\s*=\\s*(.*)\\s*$");   
	
	/**
	 * Matches a width x height string with at least two digits on each side, such as "720x1280".
	 */
	public static final Pattern NUMERIC_SKIN_SIZE = Pattern.compile("([0-9]{2,})x([0-9]{2,})");
	
    /**
     * Every name lookup scans this list in order.
     */
    private final ArrayList<AvdInfo> mAllAvdList = new ArrayList<AvdInfo>();
    
    private static final String USERDATA_IMG = "userdata.img";

    static final String CONFIG_INI = "config.ini";
    
    private static final String SDCARD_IMG = "sdcard.img";
    private static final String SNAPSHOTS_IMG = "snapshots.img";
    
    static final String INI_EXTENSION = ".ini";

    static final String FOLDER_EXTENSION = ".avd";

    /**
     * Case-insensitive, and group 1 is the name without the extension, so "Phone.INI" gives
     * "Phone"; it both filters the home folder and derives the avd name.
     */
    private static final Pattern INI_NAME_PATTERN = Pattern.compile("(.+)\\.ini$", Pattern.CASE_INSENSITIVE);

    private static final Pattern IMAGE_NAME_PATTERN = Pattern.compile("(.+)\\.img$", Pattern.CASE_INSENSITIVE);

    /**
     * A skin.name that fully matches this, such as "480x800", is only a screen size; any other
     * value is a real skin whose folder path may need relocating.
     */
    private static final Pattern SKIN_NAME_PATTERN = Pattern.compile("([0-9]{2,})x([0-9]{2,})");
    
    private static final Pattern SDCARD_SIZE_PATTERN = Pattern.compile("(\\d+)([KMG])");
    
    /**
     * These bounds are in MB; writeAvd checks them before it runs the sdcard tool.
     */
    public static final int SDCARD_MIN_MB_SIZE = 9;
    public static final int SDCARD_MAX_MB_SIZE = 8192;

    public final static int SDCARD_SIZE_NOT_IN_RANGE = 0;
    public final static int SDCARD_SIZE_INVALID = -1;
    public final static int SDCARD_NOT_SIZE_PATTERN = -2;
    
	/**
	 * Used with matches(), so the whole name must use these characters, and an empty name fails
	 * because of the '+'.
	 */
	public static final Pattern RE_AVD_NAME = Pattern.compile("[a-zA-Z0-9._-]+");
	/**
	 * A full match allows only one to five digits, so signs, spaces and decimals are rejected and
	 * Integer.parseInt cannot overflow, since the largest accepted value is 99999; leading zeros
	 * such as "0512" still pass.
	 */
	public static final Pattern RE_INT_NUM = Pattern.compile("[0-9]{1,5}");
	public final static String CHARS_AVD_NAME = "a-z A-Z 0-9 . _ -";
    
	public static final String HARDWARE_INI = "hardware.ini";
	
    
	/**
	 * Each new AvdManager reads the disk again, so a fresh instance sees devices written by an
	 * earlier one.
	 */
	public AvdManager(){
    	log.debug("init avd manager");
    	mAvdHome = YunosLocation.getAvdHome();
    	buildAvdList(mAllAvdList);
    }
	
    /**
     * Creates a new AVD, but does not launch the emulator with it
     * @param opts
     * @return
     */
    public JSONObject createNewAvd(HashMap<String,String> opts){
    	
    	// These option keys select the avd name, the device definition, the API level and the ABI
    	// of the system image.
    	String name = opts.get("name");
    	String deviceName = opts.get("device");
    	String target = opts.get("apilevel");
    	String abiType =  opts.get("abi");
    	
    	/** name is missing,should be errors */
    	if(name == null){
    		log.error("Missing avd name");
    		return Utils.buildResponse("1","Missing avd name to create");
    	}
    	
		// The name must match in full, so "my avd" fails on the space while "my_avd-2.0" passes.
		Matcher m = RE_AVD_NAME.matcher(name);
    	if(!m.matches()){
    		log.error("Invalid avd name,AVD name chars should in "+CHARS_AVD_NAME);
    		return Utils.buildResponse("1", "Invalid avd name,AVD name chars should in "+CHARS_AVD_NAME);
    	}
    	                                     
    	
    	/** the avd already exist ,should be error */
    	if(isExisted(name)){
    		log.error("Avd "+name+"already existed.");
    		return Utils.buildResponse("1", "Avd "+name+" already existed");
    	}
    	
    	// The device is resolved before the target because the target lookup also needs the
    	// device's type.
    	DeviceManager deviceManager = new DeviceManager(); 
    	DeviceInfo deviceInfo = deviceManager.getDeviceInfo(deviceName);
    	/** invalid device,should be error */
    	if(deviceInfo == null){
    		log.error("Do not find device "+deviceName);
    		return Utils.buildResponse("1", "Do not find device "+deviceName);
    	}
    	// Targets are keyed by API level, ABI and device type, so the same API level can resolve
    	// to different images for different device types.
    	String type = deviceInfo.getType();
    	
    	/** invalid target,should be error */
    	TargetManager targetManager = new TargetManager();
    	TargetInfo t = targetManager.getTargetInfo(target, abiType, type);
    	if(t == null){
    		log.error("Do not find targt api:"+target+" abi:"+abiType+" type:"+type);
    		return Utils.buildResponse("1", "Do not find the target");
    	}	
    	
    	/** exec writeAvd function to real build the Avd */
    	log.info("begin write avd");
    	// create=true with no existing AvdInfo makes writeAvd fill unset options from fixed
    	// defaults.
    	return writeAvd(name,opts,deviceInfo,t,null,true);
    }
    
    /**
     * 更新avd的属性信息
     * @param opts
     * @return
     */
	public JSONObject updateAvd(HashMap<String, String> opts){
		
		// "name" picks the existing avd, and the optional "newname" renames it when the avd is
		// written again.
		String name = opts.get("name");
		String newName = opts.get("newname");
		
		log.error("name = "+name);
		log.error("newname = "+newName);
		// All update work happens only for a known name; any other name falls through to the
		// not-found response at the end.
		if(name != null && isExisted(name)){
			
			if(newName != null){
				Matcher m = RE_AVD_NAME.matcher(newName);
				if(!m.matches()){
					log.error("Invalid avd name,AVD name chars should in "+CHARS_AVD_NAME);
					return Utils.buildResponse("1", "Invalid avd name,AVD name chars should in "+CHARS_AVD_NAME);
				}
			}
			
			// Because the existence check is by name, a newname equal to the current name is also
			// rejected as already existing.
			if(newName != null && isExisted(newName)){
	    		log.error("newname AVD "+newName+" already exist");
	    		return Utils.buildResponse("1","New avd name "+ newName+" already exist");
			}
			
			// This cannot be null, because isExisted just found the same name in the same list.
			AvdInfo avdInfo = getAvdInfo(name);
			
			DeviceInfo oriDeviceInfo = avdInfo.getDevice();
			TargetInfo oriTargetInfo = avdInfo.getTarget();
			// A null device or target means the stored avd could not be resolved, so the avd's own
			// error message is returned.
			if(oriDeviceInfo == null || oriTargetInfo == null){
				return Utils.buildResponse("1", avdInfo.getErrorMsg());
			}
			
			String deviceName = opts.get("device");
			String target = opts.get("apilevel");
			String abiType = opts.get("abi");
			
			// The update starts from the current device and target; each is replaced only where an
			// option names a different value.
			DeviceInfo deviceInfo = oriDeviceInfo;
			TargetInfo targetInfo = oriTargetInfo;
			boolean updateTarget = false;
			
			// The device changes only when "device" is given and differs from the current device
			// name.
			if(!(deviceName  == null || oriDeviceInfo.getName().equals(deviceName))){
				DeviceManager manager = new DeviceManager();
				deviceInfo = manager.getDeviceInfo(deviceName);
				if(deviceInfo == null){
					log.error("Invalid update device name");
					return Utils.buildResponse("1","Not find device name "+name);
				}
			}
			
			// When only the API level changes, the old ABI is kept; for example, an x86 target at
			// level 21 with apilevel "23" looks up level 23 with ABI x86.
			if(!(target == null || oriTargetInfo.getApiLevel().equals(target))){
				if(abiType == null){
					abiType = oriTargetInfo.getAbiType();
				}
				updateTarget = true;
			}
			// This checks an ABI-only change, which keeps the current API level.
			if(!updateTarget){
				
				if(!(abiType == null || oriTargetInfo.getAbiType().equals(abiType))){
					if(target == null){
						target = oriTargetInfo.getApiLevel();
					}
					updateTarget = true;
				}
			}
			// With the same API level and ABI but a device of another type, the target is looked
			// up again because targets are keyed by device type.
			if(!updateTarget){
				if(!oriTargetInfo.getType().equals(deviceInfo.getType())){
					log.debug("device type changed");
					target = oriTargetInfo.getApiLevel();
					abiType = oriTargetInfo.getAbiType();
					updateTarget = true;
				}
			}
			
			// Every target change goes through one lookup that uses the possibly new device's
			// type.
			if(updateTarget){
				log.debug("update new target");
				TargetManager targetManager = new TargetManager();
				targetInfo = targetManager.getTargetInfo(target, abiType,deviceInfo.getType());
				if(targetInfo == null){
					return Utils.buildResponse("1", "Do not find the target");
				}
			}
			
			// A rename only changes the name passed to writeAvd; writeAvd then deletes the old avd
			// and writes the whole new one.
			if(newName != null){
				name = newName;
			}
			log.debug("avd name = "+name);
			log.debug("device name "+deviceInfo.getName());
			log.debug("target apileve "+targetInfo.getApiLevel());
			log.debug("target path "+targetInfo.getPath());
			
			// create=false makes writeAvd take defaults from the existing avdInfo and delete it
			// once validation passes.
			return writeAvd(name, opts, deviceInfo, targetInfo, avdInfo,false);
			 
		}
		log.debug("Not find avd "+name+" to updated");
		return Utils.buildResponse("1","Not find the avd "+name+" to update");
	}
    
    /**
     * Each check returns a code-"1" response as soon as it fails. When noBlock is set, this polls
     * until the device reports running; otherwise it waits until the emulator exits and its output
     * is copied.
     */
    public JSONObject runAvd(String avdName,boolean isDebug,boolean showKernel,boolean noBlock,HashMap<String,String> opts){
    	
    	JSONObject res = new JSONObject();
    	
    	// Existence is checked before isRunning because the private isRunning reports an unknown
    	// name as running.
    	if(!isExisted(avdName)){
    		log.debug("AVD "+avdName+"not existed");
    		res = buildResponse("1","avd:"+avdName+" is not existed");
    		return res;
    	}
    	
    	if(isRunning(avdName)){
    		log.debug("avd "+avdName+" is running");
    		res = buildResponse("1", "avd:"+avdName+" is running");
    		return res;
    	}
    	
    	/** 检查CPU虚拟化功能是否打开 */
    	JSONObject accelMsg = Utils.checkAccel();
    	// checkAccel gives back its own code and message, and any code other than "0" stops the
    	// launch with that message.
    	String code = accelMsg.getString("code");
    	String msg = accelMsg.getString("msg");
		if(!code.equals("0")){
			log.error("haxm check failed: "+msg);
			res = buildResponse("1", msg);
			return res;
		}
		
		/** 检查haxm服务是否正常运行 */
		boolean haxmRunning = Utils.checkHAXM();
		// A separate check that the acceleration service is running; it is needed as well as the
		// capability check above.
		if(!haxmRunning){
			log.debug("haxm is not running");
			res = buildResponse("1","HAXM or KVM is not running,please install it.");
			return res;
		}
		
		/** 
		 * 检查avd是否已经构建成功.
		 */
		AvdInfo avdInfo = getAvdInfo(avdName);
		// An avd that is not ready returns the error message that AvdInfo recorded for it.
		if(!avdInfo.isReady()){
			log.info("avd is not ready");
			return Utils.buildResponse("1", avdInfo.getErrorMsg());
		}
		
		/** 
		 * 检查依赖的镜像是否合法,
		 */
		TargetInfo targetInfo = avdInfo.getTarget();
		if(!targetInfo.isValid()){
			log.error(targetInfo.getErrmsg());
			return Utils.buildResponse("1", targetInfo.getErrmsg());
		}
		
		/** 检查新版本依赖的buildversion是否
		 * 和旧版本一致，如果不一样需要用户删除
		 * 旧的模拟器文件
		 */
		String curAvdBuildVersion = avdInfo.getAvdBuildVersion();
		// If the avd has no recorded build version, the target's version is written for it; if
		// both have one and they differ, the launch is refused until the avd is wiped. For
		// example, avd "1.0" with target "1.1" is refused, while a target without a version skips
		// both branches.
		String curTarBuildVersion = targetInfo.getBuildVersion();
		if((curAvdBuildVersion == null) && (curTarBuildVersion != null)){
			try {
				// The file holds one line, buildversion=<value>, in UTF-8; a write failure is only
				// logged and the launch goes on.
				File buildversion = new File(avdInfo.getBuildVersionFile());
				String charset = "UTF-8";
				// output written out as UTF-8
				OutputStreamWriter writer =
				new OutputStreamWriter(
				new FileOutputStream(buildversion), charset);
				writer.write(String.format("buildversion=%1$s\n",curTarBuildVersion));
				writer.close();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}else if((curAvdBuildVersion != null) && (curTarBuildVersion != null)){
			if(!(curAvdBuildVersion.equals(curTarBuildVersion))){
				return Utils.buildResponse("1","New Image,please wipe emulator first");
			}
		}

		/** 
		 * 获取本机器的mac地址 
		 * 生成对应的的序列号
		 */
		String mac = Utils.getMacAddress();
		// The MAC address is used twice, as a system property and as the input for the serial
		// number.
		if(mac == null){
			log.debug("Get mac address failed");
			res = buildResponse("1", "Get MAC Adress of your PC failed");
			return res;
		}
		
		// The serial number goes into the kernel command line through the -append argument near
		// the end.
		String serialno = Utils.genSerialno(mac);
		if(serialno == null){
			log.debug("gen serialno failed");
			res = buildResponse("1","gen serialno failed");
			return res;
		}
		
		/**
		 * 解析参数，
		 * -port
		 * -sysdir
		 */
		String port = null;
		// These paths stay null unless a sysdir option is given, and the later
		// -system/-kernel/-ramdisk/-data block depends on that.
		String sysdir = null;
		String system = null;
		String kernel = null;
		String ramdisk = null;
		String dataimg = null;
		String mapimg = null;
		// opts may be null, and then no port or sysdir handling happens.
		if(opts != null){
			String portTemp = opts.get("port");
			log.debug("console port = "+portTemp);
			if(portTemp != null){
				
				try {
					// The port must be even and within 9554 to 9680, so 9554 and 9680 pass while
					// 9555 or 9682 fail; a non-numeric value such as "abc" ends up in the catch
					// with the same message.
					int portNum = Integer.parseInt(portTemp);
					if((portNum % 2 != 0) || (portNum < 9554 || portNum > 9680)){
						res = buildResponse("1", "console port should be even number between 9554 and 9680");
						return res;
					}
				} catch (Exception e) {
					res = buildResponse("1", "console port should be even number between 9554 and 9680");
					return res;
				}
				
				port = portTemp;
				log.debug("Got console port = "+port);
			}
			
			// A sysdir must be an existing directory holding system.img, kernel-ranchu,
			// ramdisk.img and userdata.img, and the first one missing stops the launch.
			sysdir = opts.get("sysdir");
			if(sysdir != null){
				
				log.debug(sysdir);
				File sysdirPath = new File(sysdir);
				if(!(sysdirPath.exists() && sysdirPath.isDirectory())){
					log.error("invalid sysdir = "+sysdir);
					res = buildResponse("1","Invalid sysdir = "+sysdir);
					return res;
				}
				
				File systemFile = new File(sysdir,"system.img");
				if(!(systemFile.exists() && systemFile.isFile())){
					log.error("invalid system = "+systemFile.toString());
					res = buildResponse("1","Invalid system image: "+systemFile.toString());
					return res;
				}
				system = systemFile.toString();
				log.debug("Got system image = "+system);
				
				File kernelRanchu = new File(sysdir,"kernel-ranchu");
				// Only existence is checked for the kernel, unlike the other images, which must
				// also be regular files.
				if(!kernelRanchu.exists()){
					log.error("missing kernel file");
					res = buildResponse("1","missing kernel file");
					return res;
				}
				kernel = kernelRanchu.toString();
				
				File ramdiskFile = new File(sysdir,"ramdisk.img");
				if(!(ramdiskFile.exists() && ramdiskFile.isFile())){
					log.error("invalid ramdisk = "+ramdiskFile.toString());
					res = buildResponse("1","Invalid ramdisk: "+ramdiskFile.toString());
					return res;
				}
				ramdisk = ramdiskFile.toString();
				log.debug("Got ramdisk = "+ramdisk);
				
				File userdataFile = new File(sysdir,"userdata.img");
				if(!(userdataFile.exists() && userdataFile.isFile())){
					log.error("invalid dataimg = "+userdataFile.toString());
					res = buildResponse("1","Invalid dataimg: "+userdataFile.toString());
					return res;
				}
				dataimg = userdataFile.toString();
				log.debug("Got dataimg = "+dataimg);
				
				// For devices of type "ivi", map.img is optional; it is used only if it exists in
				// sysdir.
				if(avdInfo.getDevice().getType().equals("ivi")){
					File mapdataFile = new File(sysdir,"map.img");
					if((mapdataFile.exists() && mapdataFile.isFile())){
						mapimg = mapdataFile.toString();
						log.debug("Got maping = "+mapimg);
					}
				}
				
			}
		}
		
		
		/**
		 * 获取构建emulator命令
		 * emulator -avd <avdname> -ali -prop ro.VinString=GXY3435IO -show-kernel -debug-init
		 */
		String emulatorExec = YunosLocation.getEmulatorMain();
		// Arguments are collected as separate list items and passed to exec as an array, so a
		// value containing spaces stays one argument and no shell is involved.
		List<String> cmdList = new ArrayList<String>();
		
		/**
		 *  emulator exec file
		 */
		cmdList.add(emulatorExec);
		
		/** 
		 * avdname
		 */
		cmdList.add("-avd");
		cmdList.add(avdName);
		
		/** open -accel flag
		 */
		cmdList.add("-accel");
		cmdList.add("on");
		
		/**
		 * mac address
		 */
		cmdList.add("-prop");
		// Each -prop is followed by one key=value argument, and the same pattern repeats below.
		cmdList.add("ro.emulator_host.mac="+mac);
		
		/**
		 * avdname
		 */
		cmdList.add("-prop");
		cmdList.add("ro.emulator.avdname="+avdName);

		
		/**
		 * emulator Home
		 */
		cmdList.add("-prop");
		cmdList.add("ro.emulator.emuhome="+YunosLocation.getEmuHome());
		
		/**
		 * build add props
		 */
		if(avdInfo.getBuildProps() != null){
			// Extra properties stored with the avd are passed as further -prop pairs, in the map's
			// iteration order.
			for (Map.Entry<String, String> entry : avdInfo.getBuildProps().entrySet()) {		
				cmdList.add("-prop");
				cmdList.add(entry.getKey()+"="+entry.getValue());	
			}
		}
		
		/**
		 * 如果是车载设备，需要添加
		 * VINString
		 */
		if(avdInfo.getDevice().getType().equals("ivi")){
			cmdList.add("-prop");
			// An "ivi" device cannot start with an empty VIN string, and the check comes after the
			// -prop flag has already been added to the list.
			String vinString = Utils.getVINString();
			if(vinString.equals("")){
				return buildResponse("1", "Missing VINString,Please add your VINString to file emulator/VINString");
			}
			cmdList.add("ro.VINString="+ Utils.getVINString());
		}
		
		// A few named devices get the extra -ali flag; the next block does the same for two more
		// names.
		if(avdInfo.getDevice().getName().equals("nxp_adv") || 
				avdInfo.getDevice().getName().equals("nxp_aplus") || 
				avdInfo.getDevice().getName().equals("nxp_adv_L")){
			cmdList.add("-ali");
		}
		
		if(avdInfo.getDevice().getName().equals("QiuMing_13") || 
				avdInfo.getDevice().getName().equals("QiuMing_10")){
			cmdList.add("-ali");
		}
		
		/**
		 * open debug-init option
		 */
		if(isDebug){
			cmdList.add("-debug-init");
		}else{
			cmdList.add("-debug-init");
		}

		/**
		 * open show kernel option
		 */
		if(showKernel){
			cmdList.add("-show-kernel");
		}
		
		/**
		 * add console port
		 */
		if(port != null){
			// The port reaching this point has already passed the even-number and range check
			// above.
			cmdList.add("-port");
			cmdList.add(port);
		}
		
		/**
		 * add user Image params:
		 * -system
		 * -kernel
		 * -ramdisk
		 * -data
		 */
		if(sysdir != null){
			// All four values are set together, because the sysdir branch above either filled
			// every one or returned.
			cmdList.add("-system");
			cmdList.add(system);
			cmdList.add("-kernel");
			cmdList.add(kernel);
			cmdList.add("-ramdisk");
			cmdList.add(ramdisk);
			cmdList.add("-data");
			cmdList.add(dataimg);
		}else{
			
			/** ivi设备使用镜像目录中的map.img */
			if(avdInfo.getDevice().getType().equals("ivi")){
				// Without sysdir, an "ivi" device looks for map.img in the target's image
				// directory instead.
				String sysImgDir = avdInfo.getTarget().getPath();
				File mapdataFile = new File(sysImgDir,"map.img");
				if((mapdataFile.exists() && mapdataFile.isFile())){
					mapimg = mapdataFile.toString();
				}
				
			}
		}
		
		// Arguments after -qemu go to the underlying emulator layer, here an optional virtio drive
		// for the map image and the -append kernel command line that carries the serial number.
		cmdList.add("-qemu");
		if(avdInfo.getDevice().getType().equals("ivi") && mapimg != null){
			cmdList.add("-drive");
			cmdList.add("if=virtio,index=4,media=disk,file="+mapimg);
		}
		
		cmdList.add("-append");
		cmdList.add("kdbus "+serialno);
		
		String[] cmds = cmdList.toArray(new String[cmdList.size()]);
		
		// Blocking mode prints each argument with its index and then the joined command line on
		// stdout; noBlock mode prints nothing.
		if(noBlock){
			
		}else{
			System.out.println("Start command:");
			int i = 0;
			for(String cmd: cmds){
				System.out.printf("  argv[%02d] = %s\n", i,cmd);
				i++;
			}
			
			System.out.printf("%s\n", String.join(" ", cmds));
		}
		
		try {
			
			/**
			 * run emualtor
			 */
			Runtime run = Runtime.getRuntime();
			Process process = run.exec(cmds);
			// Both times are in whole seconds, and end only advances inside the polling loop.
			final long begin = System.currentTimeMillis() / 1000;
			
			long end = System.currentTimeMillis() / 1000;
            
			/**
			 * sleep 3s before checking whether the emulator is running.
			 */
			Thread.currentThread().sleep(3000);
			
			/** 
			 * if start emulator for ci,get the process's output stream,
			 * in order to  capture emulator executes error output.
			 */
			if(noBlock){
				// In non-blocking mode, the child's stdout and its stderr are copied to the emulator
				// log file, each on its own thread so that neither pipe fills. This keeps its error
				// output for later inspection.
				ReadStream s1 = new ReadStream("stdout", process.getInputStream(),YunosLocation.getEmuLogFile());
				ReadStream s2 = new ReadStream("stderr", process.getErrorStream(),YunosLocation.getEmuLogFile());
				s1.start();
				s2.start();
			}
			
			// The loop repeats only in noBlock mode; blocking mode breaks out at once and waits on
			// the process below.
			while(true){
				
				if(noBlock){
					
					/**
					 * 如果采用异步启动方式来执行emulator，在此循环中监测emulator是否已经
					 * 启动成功了，如果已经启动了返回成功，否则返回错误。
					 * 如果在2分钟之内，emulator已经被启动了，那么将会返回启动成功，
					 * 否则返回启动失败。
					 */
					if((end - begin) >120){
						// After the first 3-second sleep, polls run every 2 seconds, so about 60
						// failed polls pass before the elapsed time goes over 120 seconds.
						log.error("timeout start failed");
						res.put("code", "1");
						res.put("msg", "timed out,start emulator failed");
						return res;
					}
					
					// Once the device reports running, there is a further 12-second wait before
					// success is reported under "results".
					if(isRunning(avdName)){
						Thread.currentThread().sleep(12000);
						res.put("code", "0");
						res.put("results", "running success");
						break;
					}else{
						
						/** sleep 2 seconds */
						Thread.currentThread().sleep(2000);
						end = System.currentTimeMillis() / 1000;
						continue;
					}
				}
				else{
					break;
				}
			}
			
			// noBlock mode returns the result from the loop while the emulator keeps running.
			if(noBlock){
				return res;
			}
			else{
				try {
					
					/**
					 * wapper a InputStream to stdin stream
					 */
					ReadStream s1 = new ReadStream("stdin", process.getInputStream(),null);
					
					/**
					 * wapper a ErrorStream to stderr stream
					 */
					ReadStream s2 = new ReadStream("stderr", process.getErrorStream(),null);
					
					// Both pipes are drained on their own threads so that neither fills and stalls
					// the child.
					s1.start();
					s2.start();
					
					// Blocking mode returns only after the emulator exits and its output is all
					// copied. The finally block then destroys the process handle.
					process.waitFor();
					s1.join();
					s2.join();
				} finally{
					// Destroying the process in finally also runs if waitFor or join is
					// interrupted.
					if(process != null){
						process.destroy();
					}
				}
			}
			
		} catch (IOException e) {
			
			// exec failures land here; the general catch below also takes InterruptedException
			// from the sleeps and waits.
			log.error(e.getMessage());
			res.put("code", "1");
			res.put("msg", e.getMessage());
			return res;
		}catch (Exception e) {
			log.error(e.getMessage());
			res.put("code", "1");
			res.put("msg", e.getMessage());
			return res;
		}
		
		// Only blocking mode reaches this point, after the emulator has exited.
		res.put("code", "0");
		res.put("msg", "Emulator exited!");
		return res;
    }
    
    /**
     * stop an avd specify by avd name
     * @param avdName
     * @return
     */
    public JSONObject stopAvd(String avdName){

    	// A null result means the name is not in the list built at construction.
    	AvdInfo avdInfo = getAvdInfo(avdName);
    	
    	if(avdInfo == null){
    		log.debug("Avd "+avdName+" do not exist");
    		return buildResponse("1","Avd "+avdName+" do not exist");
    	}
    	
    	/** if not running,then remove the LockFile
    	 * and return success
    	 */
    	if(!avdInfo.isRunning()){
    		// A stopped avd may still have a stale lock file, so it is removed and the stop counts
    		// as a success.
    		log.debug("Avd "+avdName+" is not running");
    		avdInfo.removeLockFile();
    		return buildResponse("0","Avd "+avdName+" already stopped");
    	}
    	
    	/** 执行停止命令，如果停止失败需要删除
    	 * lockfile
    	 */
    	if(!avdInfo.kill()){
    		// The lock file is removed even when the kill fails, and the failure is still
    		// reported.
    		log.debug("stop "+avdName+" failed");
    		avdInfo.removeLockFile();
    		return buildResponse("1", "Stop avd "+avdName+" failed");
    	}
    	
    	log.error("sleep ...");
    	try {
			// A one-second pause gives the killed emulator time to exit before its state is
			// checked again.
			Thread.currentThread().sleep(1000);
		} catch (Exception e) {
		}
    	
    	/** remove LockFile remove 
    	 * after call kill 
    	 */
    	avdInfo.removeLockFile();
	   	// The second running check decides the final result; a kill that appeared to succeed still
	   	// counts as a failure if the avd reports running.
	   	if(avdInfo.isRunning()){
    		return buildResponse("1","Stop avd "+avdName+" failed");
    	}
    	
    	return buildResponse("0", "Stop avd "+avdName+" success");
    }
    
    /**
     * wipe user data from an specify avd
     * @param avdName
     * @return
     */
    public JSONObject wipeDataAvd(String avdName){
    	
    	// Wiping needs the avd to exist and not be running; AvdInfo.wipedata does the file work.
    	AvdInfo avdInfo = getAvdInfo(avdName);
    	if(avdInfo == null){
    		log.debug("Avd "+avdName+" do not exist");
    		return buildResponse("1", "Avd "+avdName+" do not exist");
    	}
    	
    	/** 如果avd正在运行的情况不能执行wipe data */
    	if(avdInfo.isRunning()){
    		log.debug("Avd "+avdName+" is running,can't wipe data");
    		return buildResponse("1", "Avd "+avdName+" is running,can not wipe data");
    	}
    	
    	// A false result from wipedata is reported as a failed wipe.
    	if(!avdInfo.wipedata()){
    		log.debug("wipe data failed");
    		return buildResponse("1", "Avd "+avdName+" wipe data failed");
    	}
    	
    	return buildResponse("0", "Avd "+avdName+" wipe data success");
    }
    
    /** 
     * list the avd info
     * @param type
     * @return
     */
    public JSONObject listAvds(String type){
    	
    	// The value "all" returns every avd; any other value keeps only avds whose getType equals
    	// it, and the index i packs the kept entries from 0 with no gaps.
    	JSONObject res = new JSONObject();
    	JSONArray infos = new JSONArray();
    	int i = 0;
        log.debug(type);
    	boolean checkType = false;
    	if(!type.equals("all")){
    		checkType = true;
    	}
    	for (AvdInfo info : mAllAvdList) {
    		log.debug(info.toJsonObject());
    		if(checkType){
    			if(type.equals(info.getType())){
    	    		infos.put(i,info.toJsonObject());
    	    		i++;
    	    	}
    		}else{
	    		infos.put(i,info.toJsonObject());
	    		i++;
    		}
        }
    	
    	res.put("code","0");
    	res.put("results",infos);
    	return res;
    }
    
    /**
     * get the info for a certain avd
     * @param avdName
     * @return
     */
    public JSONObject getAvd(String avdName){
    	
    	// The details come from AvdInfo.getDetails and are wrapped with code "0".
    	AvdInfo avdInfo = getAvdInfo(avdName);
    	if(avdInfo == null){
    		log.debug("Avd "+avdName+" do not exist");
    		return buildResponse("1", "Avd "+avdName+" do not exist");
    	}
    	
    	return buildResponse("0",avdInfo.getDetails());
    }
    
    	
    /**
     * check avd is exist or not.
     * @param avdName
     * @return
     */
    public JSONObject checkAvdExist(String avdName){
    	
    	// Both outcomes return code "0"; the answer is in the "exist" field as "yes" or "no",
    	// together with the name.
    	JSONObject jsonObject = new JSONObject();
    	
    	if(!isExisted(avdName)){
    		jsonObject.put("exist", "no");
    		jsonObject.put("name", avdName);
    		return buildResponse("0",jsonObject);
    	}
    	else{
    		jsonObject.put("exist","yes");
    		jsonObject.put("name", avdName);
    		return buildResponse("0", jsonObject);
    	}
    }
    	
    
    /**
     * 检查avd是否正在运行
     * @param avdName
     * @return
     */
    public JSONObject checkAvdStatus(String avdName){
    	
    	// An unknown name is an error, and a known one reports "running" or "stopped" under
    	// "status".
    	AvdInfo avdInfo = getAvdInfo(avdName);
    	JSONObject jsonObject = new JSONObject();
    	
    	if(avdInfo == null){
    		log.debug("not find the avd "+avdName);
    		return buildResponse("1", "Avd "+avdName+" do not exist");
    	}
    	
    	if(!avdInfo.isRunning()){
    		jsonObject.put("status","stopped");
    		jsonObject.put("name", avdName);
    	}else{
        	jsonObject.put("status","running");
    		jsonObject.put("name", avdName);
    	}
    	
    	return buildResponse("0",jsonObject);
    }
    
	/**
	 * delete an avd specify by avd name
	 * @param avdName
	 * @return
	 */
	
	public JSONObject deleteAvd(String avdName) {
		
		// Deletion is refused for an unknown name and for a running avd; AvdInfo.delete does the
		// removal on disk.
		AvdInfo avdInfo = getAvdInfo(avdName);
		if(avdInfo == null){
			return buildResponse("1", "Not find the avd: "+avdName);
		}else{
		
			if(avdInfo.isRunning()){
				return buildResponse("1","The avd "+avdName+" is running");
			}
			if(!avdInfo.delete()){
				return buildResponse("1", "Delete avd "+avdName+" failed");
			}
			return buildResponse("0","Delete avd "+avdName+" success");
		}
	}
    
    /**
     * get avdinfo for an avd specify by avd name
     * @param avdName
     * @return
     */
    private AvdInfo getAvdInfo(String avdName){
    	// Returns the first avd in list order whose isName accepts the name, or null.
    	for (AvdInfo info : mAllAvdList) {
    		if(info.isName(avdName)){
    			log.debug("find avd = "+avdName);
    			return info;
    		}
        }
    	
    	return null;
    }
    
    /**
     * Scans the whole list without stopping early; the result only says whether any entry matched.
     */
    private boolean isExisted(String avdName){
    	
    	boolean existed = false;
    	for (AvdInfo info : mAllAvdList) {
    		if(info.isName(avdName)){
    			log.debug("find avd = "+avdName);
    			existed = true;
    		}
        }
    	
    	return existed;
    }
    
    private boolean isRunning(String avdName){
    	
    	// The default of true means an unknown name counts as running.
    	boolean isRunning = true;
    	
    	AvdInfo avdInfo = getAvdInfo(avdName);
    	if(avdInfo != null){
    		isRunning = avdInfo.isRunning();
    	}
    	return isRunning;
    }
    
    /**
     * This overload puts the text under "msg"; the JSONObject overload below puts its value under
     * "results", and both carry "code".
     */
    private JSONObject buildResponse(String errorCode,String msg){
    	
    	log.debug("code = "+errorCode+",msg:"+msg);
    	JSONObject res = new JSONObject();
    	res.put("code", errorCode);
    	res.put("msg",msg);
    	return res;
    }
    
    private JSONObject buildResponse(String errorCode,JSONObject json){
    	
    	JSONObject res = new JSONObject();
    	res.put("code", errorCode);
    	res.put("results",json);
    	return res;
    }
    
    /**
     * Avds that fail to parse come back as null and are skipped; duplicates are dropped through
     * contains, which relies on AvdInfo's equals.
     */
    private void buildAvdList(ArrayList<AvdInfo> allList) {

        File[] avds = buildAvdFilesList();
        if (avds != null) {
            for (File avd : avds) {
            	log.debug(avd.toString());
                AvdInfo info = parseAvdInfo(avd);
                if (info != null && !allList.contains(info)) {
                    allList.add(info);
                }
            }
        }
    }

    /**
     * 遍历平台支持的模拟器。
     * @return A new array of .ini files. The array might be empty.
     *         Can be null if the avd folder failed to load.
     */

    private File[] buildAvdFilesList() {
        // The filter keeps only .ini files that checkIniFileValid accepts, and that check may
        // rewrite a file as a side effect. Null is returned when the avd home is missing or not a
        // directory.
        File folder = new File(YunosLocation.getAvdHome());
        log.debug(folder.toString());
        
        if (folder.exists() && folder.isDirectory()) {
            File[] avds = folder.listFiles(new FilenameFilter() {
                public boolean accept(File parent, String name) {
                    if (INI_NAME_PATTERN.matcher(name).matches()) {
                    	File iniFile = new File(parent,name);
                        return  checkIniFileValid(iniFile.toString());
                    }
                    return false;
                }
            });

            return avds;
        }

        log.error(folder.getAbsolutePath() + "is not a valid folder");

        return null;
    }

    private boolean checkIniFileValid(String iniFileStr){
    	
    	File iniFile = new File(iniFileStr);
    	// An ini file that cannot be read or has no "path" key is excluded.
    	Map<String, String> items = parseIniFile(iniFile);
    	if(items == null || items.get("path") == null){
    		return false;
    	}
    	
    	String path = items.get("path");
    	log.debug(path);
    	File avdPath= new File(path);
    	String emuHome = YunosLocation.getEmuHome();
    	
    	// A path that is not a directory, or not under the emulator home, is rebuilt from path.rel
    	// under the emulator home; for example, path.rel "avd/phone.avd" becomes
    	// <emuHome>/avd/phone.avd.
    	if(!(avdPath.isDirectory()) || !(path.startsWith(emuHome))){
			String relPath = items.get("path.rel");
			log.debug(relPath);
			
			if(relPath == null){
				return false;
			}
			avdPath = new File(emuHome,relPath);
			if(!avdPath.isDirectory()){
				return false;
			}else{
				log.debug(avdPath.toString());
				// The old file is deleted before the corrected path is written, so a failed write
				// leaves no ini file and the avd is excluded. Any avd.ini.encoding line from the
				// old file is carried over as an ordinary key.
				items.put("path", avdPath.toString());
				if(iniFile.exists() && iniFile.isFile()){
					log.debug("delete old inifile");
					iniFile.delete();
				}
				
				try {
					writeIniFile(iniFile, items, false);
				} catch (Exception e) {
					
					log.debug(e.getMessage());
					return false;
				}
			}
		}
		return true;
    }
    
 	//--- Reading/Writing Android Virtual Devices -------------------
    
    /**
     * Parses an avd .ini file and builds the matching AvdInfo.
     * @param iniPath The file to read from. Cannot be null.
     * @return the AvdInfo, or null if the avd could not be read.
     */
	private AvdInfo parseAvdInfo(File iniPath) {
        String path = null;
        String target = null;
        // The ABI starts as "x86" and is replaced by config.ini's abi.type when that is present.
        String abi = "x86";

        Map<String, String> map = parseIniFile(iniPath);
        
        if (map == null) {
            return null;
        }
        
        path = map.get("path");
        target = map.get("target");
        
        log.debug(path);
        log.debug(target);
        
        // An unusable path falls back to path.rel resolved against mAvdHome, and path is replaced
        // only when that result is a directory.
        if (!new File(path).isDirectory()) {
			String relPath = map.get("path.rel");
			if (relPath != null) {
			    File f = new File(mAvdHome, relPath);
			    if (f.isDirectory()) {
			    	path = f.getAbsolutePath();
			    }
			}
		}

        File configIniFile = null;
        Map<String, String> properties = null;
        
        if (path != null) {
            configIniFile = new File(path, CONFIG_INI);
        }
        
        // An avd folder without a config.ini file is skipped as unreadable.
        if (configIniFile != null) {
            if (configIniFile.isFile()) {
                properties = parseIniFile(configIniFile);
            } else {
            	log.error("Missing file "+configIniFile.getPath());
                return null;
            }
        }
        
        /***
         *  更正skinpath 为真实路径
         */
		String skinname = properties.get("skin.name");
		// Only a real skin gets its path checked; a size-only name such as "720x1280" is left as
		// it is.
		Matcher m = SKIN_NAME_PATTERN.matcher(skinname);
		if(!m.matches()){
			log.debug("a real skin, check skin path");
			String skinPath = properties.get("skin.path");
			String resourceDir = YunosLocation.getResourcesRoot();

			if(!skinPath.startsWith(resourceDir)){
				log.debug("update skinPath = "+skinPath);
				// The path is rebuilt from its last "skin" substring under the resources root; for
				// example, ".../old/skins/phone" gives <resources>/skins/phone. An index of 0 or
				// -1 leaves the path unchanged.
				int index = skinPath.lastIndexOf("skin");
				if (index > 0){
					String skinDirBase = skinPath.substring(index);
					File newSkinPath = new File(resourceDir,skinDirBase);
					log.debug(newSkinPath.toString());
					// config.ini is rewritten only when the rebuilt folder exists; a failed
					// rewrite drops the avd from the list.
					if(newSkinPath.exists() && newSkinPath.isDirectory()){
						properties.put("skin.path",newSkinPath.toString());
						/** write new config.ini */
						if(configIniFile.isFile()){
							configIniFile.delete();
						}
						
						try {
							writeIniFile(configIniFile, properties, true);
							log.debug("update config.ini success");
						} catch (Exception e) {
							log.error(e.getMessage());
							log.error("update config.ini failed for update skinpath");
							return null;
						}
					}
				}
				
			}
		}
		
		
        String name = iniPath.getName();
        // The avd name is the ini file name without its ".ini" extension.
        m = INI_NAME_PATTERN.matcher(iniPath.getName());
        if (m.matches()) {
            name = m.group(1);
        }

        if (properties != null) {
            // get the abi type
            abi = properties.get("abi.type");
        }
        
        if (abi == null) {
            // default abi type
            abi = "x86";
        }
        
    	// The AvdInfo receives the ini file, the resolved folder path, the target and the config
    	// properties read above.
    	AvdInfo avdInfo = new AvdInfo(name, iniPath, path, target, abi, properties);
        
        return avdInfo;
    }
    
    /**
     * Parses a key=value .ini file and returns a map of (key, value) pairs
     * 
     * @param propFile
     *            the file to parse
     * @return a new map of (key,value) Strings based on the .ini file.
     */
    private static Map<String, String> parseIniFile(File propFile) {
    	
    	BufferedReader in= null; 
    	log.debug(propFile.toString());
        try {
            String line = null;
            Map<String, String> map = new HashMap<String, String>();
            
            in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(propFile)));
            
            // Lines are trimmed first. Blank lines and lines starting with '#' are skipped, lines
            // that do not match are logged and ignored, and a repeated key keeps its last value.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                log.debug(line);
                if (!line.isEmpty() && line.charAt(0) != '#') {
                	Matcher m = INI_LINE_PATTERN.matcher(line);
                	if (m.matches()) {
	                    String key = m.group(1);
	                    String value = m.group(2);
	                    map.put(key, value);
                	}else {
                		log.error(line);
                	}
                }
            }
            
            in.close();
            return map;

        } catch (FileNotFoundException e) {
        	log.error(e.getMessage());
        } catch (IOException e) {
        	log.error(e.getMessage());
        }
        
        // Null here tells callers that the file could not be opened or read, which is different
        // from an empty map.
        return null;
    }
    
    private JSONObject buildErrorRes(String msg){
    	
    	// Builds the same failure shape as buildResponse with code "1".
    	JSONObject jsonObject = new JSONObject();
    	jsonObject.put("code", "1");
    	jsonObject.put("msg", msg);
    	return jsonObject;
    }
    
    private static void writeIniFile(File iniFile, Map<String,String> values, boolean useEncoding)
    		throws IOException {
    
    	String charset = "UTF-8";
    	OutputStreamWriter writer =
    			new OutputStreamWriter(
    					new FileOutputStream(iniFile), charset);
    	try {
    		// With useEncoding, the first line is avd.ini.encoding=UTF-8, the charset used for the
    		// whole file.
    		if (useEncoding) {
    			writer.write(String.format("%1$s=%2$s\n", "avd.ini.encoding", charset));
    		}
    		
    		ArrayList<String> keys = new ArrayList<String>(values.keySet());
    		// Keys are sorted, so the file is written in alphabetical key order no matter how the
    		// map is ordered; a null value is written as the text "null".
    		Collections.sort(keys);
    		
    		for (String k : keys) {
    			String v = values.get(k);
    			writer.write(String.format("%1$s=%2$s\n", k, v));
    		}
    	}finally{
    		writer.close();
    	}
    }
    
	protected boolean createSdCard(String toolLocation, String size, String location)  {
		
		try {
			  // The tool is started with the output size and the image path as its two arguments;
			  // true means only that the process started, since its exit status is not waited for.
			  String[] command = new String[3];
	          command[0] = toolLocation;
	          command[1] = size;
	          command[2] = location;
	          log.debug(toolLocation+" "+size+" "+location);
	          Runtime.getRuntime().exec(command);
	          return true;
		} catch (IOException e) {
			log.error(e.getMessage());
			log.error("Failed to create the SD card.");
			return false;
		}
  }
 
	private void copyImageFile(File source, File destination)
	throws FileNotFoundException, IOException {
		
		// prepare streams.
		FileInputStream fis = new FileInputStream(source);
		FileOutputStream fos = new FileOutputStream(destination);
		
		// Copies in 4096-byte chunks until read returns -1.
		byte[] buffer = new byte[4096];
		int count;
		
		while ((count = fis.read(buffer)) != -1) {
			fos.write(buffer, 0, count);
		}
		
		fos.close();
		fis.close();
	}
	
	private String getOrDefault(Map<String,String> map,String key,String defaultValue) {
		
		// Only a missing or null entry takes the default, so an empty string from opts is kept and
		// later fails the numeric checks.
		String value = map.get(key);
		return (value == null) ? defaultValue : value;
	}
	
    /**
     * Shared by create and update. It picks option values, validates them, removes the old avd
     * when updating, then writes the pointer ini, the sdcard image, config.ini and build.prop.
     * Each failure before config.ini is written cleans up what this call created.
     */
    private JSONObject writeAvd(String avdName, HashMap<String, String> opts,
			DeviceInfo deviceInfo, TargetInfo t, AvdInfo avdInfo,
			boolean create) {

    	Boolean useSkin = true;
    	SkinInfo skinInfo = null;
    	String skinName = null;
    	SkinManager skinManager = null;

    	String orientation;
    	String backcamera;
    	String frontcamera;
    	String netspeed;
    	String netlatency;
    	String internalstorage;
    	String sdsize;
    	String sdpath;
    	String vmheap;
    	String ramsize;
    	String keyboard;
    	String props;
    	String graphics;
    	
    	if(create){
    		
    		skinName = opts.get("skin");
    		// A missing skin or "noskin" in any case turns the skin off, and a skin named after
    		// one particular device is allowed only on that device.
    		if ((skinName == null) || skinName.toLowerCase().equals("noskin")) {
    			useSkin = false;
    		}
    		
    		if (useSkin && skinName.toLowerCase().equals("cht-pad")
    				&& !deviceInfo.getName().equals("cht-pad")) {
    			useSkin = false;
    		}
    		
    		if (useSkin) {
    			skinManager = new SkinManager();
    			// The skin is looked up by the device's name and type, not by skinName, which only
    			// decides whether any skin is used.
    			skinInfo = skinManager.getSkinInfo(deviceInfo.getName(),deviceInfo.getType());
    			if (skinInfo == null) {
    				useSkin = false;
    			}
    		}
    		
    		orientation = getOrDefault(opts, "orientation", "portrait").trim();
    		backcamera = getOrDefault(opts, "backcamera", "none").trim();
    		frontcamera = getOrDefault(opts, "frontcamera", "none").trim();
    		netspeed = getOrDefault(opts, "netspeed", "full").trim();
    		netlatency = getOrDefault(opts, "netlatency", "none").trim();
    		// Create defaults: 800 for internal storage, 1152 MB for the sdcard, 256 for the VM
    		// heap, and the device's own RAM size.
    		internalstorage = getOrDefault(opts, "internalstorage", "800").trim();
    		sdsize = getOrDefault(opts, "sdsize", "1152").trim();
    		// sdpath is neither trimmed nor given a default; null means a new sdcard.img will be
    		// made in the avd folder.
    		sdpath = getOrDefault(opts, "sdpath",null);
    		vmheap = getOrDefault(opts, "vmheap", "256").trim();
    		ramsize = getOrDefault(opts, "ramsize", deviceInfo.getRamsize()).trim();
    		keyboard =  getOrDefault(opts, "keyboard","yes").trim();
    		props = getOrDefault(opts, "props","").trim();
    		graphics = getOrDefault(opts,"graphics","host").trim();
    		// On hosts whose OS name does not start with "win", a "lite" device always gets this
    		// graphics mode, and a "mesa" request is mapped to the same value on create.
    		if((!System.getProperty("os.name").toLowerCase().startsWith("win")) && deviceInfo.getType().equals("lite")){
    			graphics = "swiftshader";
    		}
    		if(graphics.equals("mesa")){
    			graphics = "swiftshader";
    		}
    	}else{
    		
    		skinName = opts.get("skin");
    		if(skinName == null){
    			// When updating without a skin option, the avd's current skin is kept only if it
    			// is a true skin rather than a size-only name.
    			SkinInfo oriSkin = avdInfo.getSkinInfo();
    			if(oriSkin.trueSkin()){
    				skinName = oriSkin.getSkinName();
    				log.debug("ori skin name = "+skinName);
    			}
    		}
    		if ((skinName == null) || skinName.toLowerCase().equals("noskin")) {
    			useSkin = false;
    		}
    		if (useSkin && skinName.toLowerCase().equals("cht-pad")
    				&& !deviceInfo.getName().equals("cht-pad")) {
    			useSkin = false;
    		}
    		if (useSkin) {
    			skinManager = new SkinManager();
    			skinInfo = skinManager.getSkinInfo(deviceInfo.getName(),deviceInfo.getType());
    			if (skinInfo == null) {
    				useSkin = false;
    			}
    		}
    		
    		// On update, orientation, props and graphics fall back to fixed defaults instead of
    		// the avd's current values.
    		orientation = getOrDefault(opts, "orientation", "portrait").trim();
    		backcamera = getOrDefault(opts, "backcamera", avdInfo.getBackCamera()).trim();
    		frontcamera = getOrDefault(opts, "frontcamera", avdInfo.getFrontCamera()).trim();
    		netspeed = getOrDefault(opts, "netspeed",avdInfo.getNetSpeed()).trim();
    		netlatency = getOrDefault(opts, "netlatency", avdInfo.getNetLatency()).trim();
    		internalstorage = getOrDefault(opts, "internalstorage", avdInfo.getInternalStorage()).trim();
    		sdsize = getOrDefault(opts, "sdsize", avdInfo.getSdsize()).trim();
    		sdpath = getOrDefault(opts, "sdpath",avdInfo.getSdpath());
    		vmheap = getOrDefault(opts, "vmheap", avdInfo.getVmheap()).trim();
    		ramsize = getOrDefault(opts, "ramsize", avdInfo.getRamsize()).trim();
    		keyboard =  getOrDefault(opts, "keyboard",avdInfo.getKeyboard()).trim();
    		props = getOrDefault(opts, "props","").trim();
    		graphics = getOrDefault(opts,"graphics","host").trim();
    		if((!System.getProperty("os.name").toLowerCase().startsWith("win")) && deviceInfo.getType().equals("lite")){
    			graphics = "swiftshader";
    		}
    	}

		/** validate the datas  */
		Matcher m = RE_INT_NUM.matcher(sdsize);
		// sdsize is only checked for digits here; its 9 to 8192 MB range is checked where a new
		// sdcard is made.
		if(!m.matches()){
			log.error("Invalid sdcard size,sdcard size should be an INTERGER");
			return Utils.buildResponse("1", "Invalid sdcard size "+sdsize+", sdcard size should be an INTERGER between 9-8192");
		}
		
		m = RE_INT_NUM.matcher(ramsize);
		if(!m.matches()){
			log.error("Invalid ramsize,ramsize should be an INTERGER");
			return Utils.buildResponse("1", "Invalid ramsize "+ramsize+", ramsize should be an INTERGER between 512-2048");
		}
		
		// ramsize must be 512 to 2048, so "4096" passes the digit check but is rejected here.
		if((Integer.parseInt(ramsize) < 512) || (Integer.parseInt(ramsize) > 2048)){
			log.error("Invalid ramsize,ramsize should be an INTERGER");
			return Utils.buildResponse("1", "Invalid ramsize "+ramsize+", ramsize should be an INTERGER between 512-2048");
		}
		
		m = RE_INT_NUM.matcher(vmheap);
		if(!m.matches()){
			log.error("Invalid vmheap size,vmheap size should be an INTERGER");
			return Utils.buildResponse("1", "Invalid vmheap size "+vmheap+", vmheap size should be an INTERGER between 64-1024");
		}
		
		// vmheap must be 64 to 1024, so "32" or "2048" is rejected.
		if((Integer.parseInt(vmheap) < 64) || (Integer.parseInt(vmheap) > 1024)){
			log.error("Invalid vmheap size,vmheap size should be an INTERGER");
			return Utils.buildResponse("1", "Invalid vmheap size "+vmheap+", vmheap size should be an INTERGER between 64-1024");
		}
		
		// internalstorage must be one to five digits, with no range limit.
		m = RE_INT_NUM.matcher(internalstorage);
		if(!m.matches()){
			log.error("Invalid internalstorage,internalstorage should be an INTERGER");
			return Utils.buildResponse("1", "Invalid internalstorage "+internalstorage+", internalstorage should be an INTERGER");
		}
		
		/**Delete the avd file if it already exists. */
		if(!create){
			// On update, the old avd is removed only after all values are valid, so bad input
			// leaves it untouched. Its sdcard goes with it, so unless sdpath names a file outside
			// its folder, the sdcard tool and size that a new sdcard needs are checked first.
			File sdcardImg = new File(sdpath);
			if(!sdcardImg.isFile() || new File(avdInfo.getFolderPath()).equals(sdcardImg.getParentFile())){
				File mksdcardTool = new File(YunosLocation.getMksdCardTool());
				if(!mksdcardTool.exists() || !mksdcardTool.isFile()){
					return Utils.buildResponse("1","Make sdcard.img failed,missing "+mksdcardTool.toString());
				}
				if(Integer.parseInt(sdsize) < SDCARD_MIN_MB_SIZE || Integer.parseInt(sdsize) > SDCARD_MAX_MB_SIZE){
					return Utils.buildResponse("1","sdcard size should between 9MB and 8GB");
				}
			}
			// The old avd is deleted here, after every check has passed.
			avdInfo.delete();
		}
    	
		// Writing the ini file.
		File avdHome = new File(YunosLocation.getAvdHome());
		log.debug("AvdHome = "+avdHome.toString());

		// mkdir creates only the last folder level, so the avd home's parent must already exist.
		if (!avdHome.exists()) {
			avdHome.mkdir();
		}

		File iniFile = new File(avdHome, avdName + INI_EXTENSION);
		File avdFolder = new File(avdHome, avdName + FOLDER_EXTENSION);
		
		// Removes leftovers with the target name, from a rename or an earlier partial write, so
		// the new avd starts from empty.
		if (iniFile.exists()) {
			log.debug("already exist");
			Utils.deleteDir(iniFile);
		}
	
		if (avdFolder.exists()) {
			log.debug(avdFolder.toString()+" already exist");
			Utils.deleteDir(avdFolder);
		}

		/** 写入ini文件 */
		HashMap<String, String> iniProps = new HashMap<String, String>();
		String avdParent = avdHome.getParent();
		String absPath = avdFolder.getAbsolutePath();

		String relPath = null;
		if (absPath.startsWith(avdParent)) {
			// path.rel is the folder path minus the avd home's parent and one separator; for
			// example, avd home "/e/avd" gives "/e/avd/phone.avd" minus "/e/", which is
			// "avd/phone.avd".
			relPath = absPath.substring(avdParent.length() + 1);
		}
		
		log.debug(relPath);
		iniProps.put("path", absPath);
		if (relPath != null) {
			iniProps.put("path.rel", relPath);
		}
		// The pointer ini holds only the absolute path, the relative path and the target's API
		// level; all other settings go into config.ini.
		iniProps.put("target", t.getApiLevel());

		try {
			writeIniFile(iniFile, iniProps, true);
		} catch (Exception e) {
			log.debug(e.getMessage());
			if(iniFile.exists() && iniFile.isFile()){
				iniFile.delete();
			}

			return Utils.buildResponse("1","Write init file failed");
		}

		/** Now create the avd data folder */
		if (!avdFolder.exists()) {
			avdFolder.mkdir();
		}
		
		boolean needMake = true;
		
		// An existing sdcard file at sdpath is reused. On update, an sdcard that lived in the old
		// avd folder was removed by the delete above, so a new one is made.
		if(sdpath != null){
			File sdcardImg = new File(sdpath);
			if(sdcardImg.exists() && sdcardImg.isFile()){
				needMake = false;
			}
		}
		
		if(needMake){
			/** Create the sdcard.img for the device */
			File sdcardImg = new File(avdFolder,SDCARD_IMG);
			
			if(sdcardImg.exists() && sdcardImg.isFile()){
				log.debug("delete old sdcard");
				sdcardImg.delete();
			}
			
			File mksdcardTool = new File(YunosLocation.getMksdCardTool());
			if(!mksdcardTool.exists() || !mksdcardTool.isFile()){
				log.debug("missing mksdcard tool "+mksdcardTool.toString());
				Utils.deleteDir(iniFile);
				Utils.deleteDir(avdFolder);
				return Utils.buildResponse("1","Make sdcard.img failed,missing "+mksdcardTool.toString());
			}
			
			/** validate sdcard size, */
			int sdcardSize = Integer.parseInt(sdsize);
			// The size is in MB; for example, "8" is rejected, while "1152" becomes the tool
			// argument "1152M".
			if(sdcardSize < SDCARD_MIN_MB_SIZE || sdcardSize > SDCARD_MAX_MB_SIZE){
				log.debug("Invalid sdcard size");
				Utils.deleteDir(iniFile);
				Utils.deleteDir(avdFolder);
				return Utils.buildResponse("1","sdcard size should between 9MB and 8GB");
			}
			
			String sdSizeTemp = sdsize+"M";
			// When the tool cannot be started, the ini and folder are removed again; on Linux the
			// message points to the setup script in the emulator home.
			if(!createSdCard(mksdcardTool.toString(), sdSizeTemp, sdcardImg.toString())){
				Utils.deleteDir(iniFile);
				Utils.deleteDir(avdFolder);
				
		    	if(Utils.getPlatform().equals("linux")){
		    		String emuHome = YunosLocation.getEmuHome();
		    		return Utils.buildResponse("1","Make sdcard.img failed,Please execute setup.sh in "+emuHome);
		    	}else{
		    		return Utils.buildResponse("1", "make sdcard.img failed");
		    	}
		    } 
			// The new image's path is what config.ini records as sdcard.path.
			sdpath = sdcardImg.toString();
		}
		
		/** Write a config.ini for the device */
		File avdConfigFile = new File(avdFolder,"config.ini");
		log.debug(avdConfigFile.toString());
		if (avdConfigFile.exists() && avdConfigFile.isFile()) {
			log.debug("delete the existed "+avdConfigFile.toString());
			avdConfigFile.delete();
		}
		
		// config.ini combines device hardware values, the chosen options and the target's ABI, CPU
		// architecture and system image folder.
		HashMap<String, String> configProps = new HashMap<String, String>();
		
		
		// create the hardware config file from the device definition
		
		configProps.put("AvdId",avdName);
		configProps.put("avd.ini.displayname",avdName);
		configProps.put("hw.accelerometer", deviceInfo.getAccel());
		configProps.put("hw.audioInput", deviceInfo.getAudioInput());
		configProps.put("hw.battery", deviceInfo.getBattery());
		configProps.put("hw.dPad", deviceInfo.getDpad());
		configProps.put("hw.device.manufacturer", deviceInfo.getManufacturer());
		configProps.put("hw.device.name", deviceInfo.getName());
		configProps.put("hw.gps", deviceInfo.getGps());
		configProps.put("hw.mainKeys", deviceInfo.getMainkeys());
		configProps.put("hw.sdCard", deviceInfo.getSdcard());
		configProps.put("hw.sensors.orientation", deviceInfo.getOrientation());
		configProps.put("hw.sensors.proximity", deviceInfo.getProximity());
		configProps.put("hw.trackBall", deviceInfo.getTrackBall());
		configProps.put("hw.lcd.density",deviceInfo.getDensity());
		configProps.put("hw.gpu.enabled", "yes");
		configProps.put("tag.display","");
		configProps.put("tag.id", "default");
		configProps.put("runtime.scalefactor", "auto");
		
		/** write config ini file automatically
		 * first modify skinName
		 * */
		configProps.put("hw.initialOrientation",orientation);
        configProps.put("hw.camera.back", backcamera);  
        configProps.put("hw.camera.front", frontcamera);  
        configProps.put("runtime.network.speed",netspeed);
        configProps.put("runtime.network.latency",netlatency);
 
        configProps.put("hw.ramSize", ramsize);
        configProps.put("vm.heapSize", vmheap);
        configProps.put("disk.dataPartition.size", internalstorage);
        configProps.put("sdcard.size", sdsize);
        configProps.put("sdcard.path", sdpath);
        
        configProps.put("hw.keyboard", keyboard);
        configProps.put("hw.gpu.mode",graphics);
        configProps.put("abi.type",t.getAbiType());
        configProps.put("hw.cpu.arch",t.getCpuArch());
        configProps.put("image.sysdir.1",t.getImageSysdir());
        
        if(useSkin && skinInfo != null ){
        	configProps.put("skin.name", skinInfo.getSkinName());
        	configProps.put("skin.path", skinInfo.getSkinPath());
		}else{
	      	// Without a skin, both skin.name and skin.path become "<width>x<height>", for example
	      	// "720x1280", which parseAvdInfo later reads as a size-only skin.
	      	String skinname = deviceInfo.getLcdWidth() +"x" + deviceInfo.getLcdHeight();
      		log.debug(skinname);
      		configProps.put("skin.name", skinname);
      		configProps.put("skin.path",skinname);
		}
        
		try {
			// If config.ini cannot be written, the ini, config.ini and the whole avd folder are
			// removed so no half-made avd stays on disk.
			writeIniFile(avdConfigFile, configProps, true);
		} catch (Exception e) {
			log.error(e.getMessage());
			
			if(iniFile.exists() && iniFile.isFile()){
				iniFile.delete();
			}
			
			if(avdConfigFile.exists() && avdConfigFile.isFile()){
				avdConfigFile.delete();
			}
			
			if(avdFolder.exists() && avdFolder.isDirectory()){
				Utils.deleteDir(avdFolder);
			}
			
			return Utils.buildResponse("1","Create config.ini file failed");
		}
		
		File buildpropFile = new File(avdFolder,"build.prop");
		try {
			// build.prop starts with comment lines, adds fixed property lines for particular
			// device names, then the product device property, then each ';'-separated item from
			// props on its own line. A write failure is only logged and the call still reports
			// success.
			FileWriter writer = new FileWriter(buildpropFile.toString());
			writer.write("# Add your own props here which will be setted when booting\n");
			writer.write("# Do not startswith \"#\" which will be ignored,for example:\n");
			writer.write("# MyPropName=MyPropValue\n");
			writer.write("\n");
			if(deviceInfo.getName().equals("ti_ip31_L")){
				writer.write("persist.sys.UILayout=Layout_H_8.0_Shack\n");
				writer.write("persist.sys.UITheme=default\n");
				writer.write("persist.sys.VehicleType=0\n");
				writer.write("persist.sys.lcdtype=8\n");
			}
			if(deviceInfo.getName().equals("nxp_aplus")){
				writer.write("persist.sys.UILayout=Layout_H_8.0_Shack\n");
				writer.write("persist.sys.UITheme=default\n");
				writer.write("persist.sys.VehicleType=0\n");
				writer.write("persist.sys.lcdtype=8\n");
				writer.write("ro.sf.lcd_density=120\n");
			}
			
			if(deviceInfo.getName().equals("QiuMing_10") || deviceInfo.getName().equals("QiuMing_13") ||
					   deviceInfo.getName().equals("nxp_adv") || deviceInfo.getName().equals("nxp_adv_L")){
						writer.write("persist.sys.UITheme=default\n");
			}
			
			/** 乐高路测仪专用设备 */
			if(deviceInfo.getName().equals("Roewe_A_1")){
				writer.write("persist.sys.UITheme=Theme_Roewe_A_1\n");
				writer.write("persist.sys.UILayout=Layout_V_10.4_Shack\n");
				writer.write("persist.sys.lcdtype=10.4\n");
				writer.write("persist.sys.legoMode=modeA\n");
				writer.write("persist.sys.legoTheme=RoeweA1\n");
 
			}
			if(deviceInfo.getName().equals("Roewe_A_2")){
				writer.write("persist.sys.UITheme=Theme_Roewe_A_2\n");
				writer.write("persist.sys.UILayout=Layout_H_8.0_Shack\n");
				writer.write("persist.sys.lcdtype=8\n");
				writer.write("persist.sys.legoMode=modeB\n");
				writer.write("persist.sys.legoTheme=RoeweA2\n");
			}
			if(deviceInfo.getName().equals("Roewe_A_3")){
				writer.write("persist.sys.UITheme=Theme_Roewe_A_3\n");
				writer.write("persist.sys.UILayout=Layout_V_14.4_Shack\n");
				writer.write("persist.sys.lcdtype=14.4\n");
				writer.write("persist.sys.legoMode=modeD\n");
				writer.write("persist.sys.legoTheme=RoeweA3\n");
			}
			if(deviceInfo.getName().equals("SGMW_A_1")){
				writer.write("persist.sys.UITheme=Theme_SGMW_A_1\n");
				writer.write("persist.sys.UILayout=Layout_H_10.25_Rhino\n");
				writer.write("persist.sys.lcdtype=10.25\n");
				writer.write("persist.sys.legoMode=modeBJ\n");
				writer.write("persist.sys.legoTheme=SGMWA1\n");
			}
			// A device name ending in "_L" loses those two characters here, so "abc_L" gives
			// "abc".
			if(deviceInfo.getName().endsWith("_L")){
				writer.write("persist.qemu.product.device="+deviceInfo.getName().substring(0,deviceInfo.getName().length()-2)+"\n");
			}else{
				writer.write("persist.qemu.product.device="+deviceInfo.getName()+"\n");
			}
			
			// For example, props "a=1;b=2" writes two lines, and an empty props string writes a
			// single blank line.
			String[] items = props.split(";");
			for(int i=0;i<items.length;i++){
				writer.write(items[i]);
				writer.write("\n");
			}
			writer.close();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
 
		// The same writer serves both paths, so only the success message tells create and update
		// apart.
		if(create){
			return buildResponse("0","Create avd "+avdName+" success");
		}else{
			return buildResponse("0","Update avd "+avdName+" success");
		}
	}
}
