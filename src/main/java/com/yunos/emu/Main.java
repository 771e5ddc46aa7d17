/*
 * Turns one command line into a single action on emulator objects (AVDs, devices, targets, skins)
 * and prints the outcome as JSON. main hands the arguments to cmdParser. cmdParser declares every
 * option with Apache Commons CLI, parses them and answers help and version early. It then takes
 * the one action from the option group and routes it to a helper, which creates a manager and
 * returns that manager's JSON. The static mi flag is set during parsing and read by the three dump
 * methods, so it must be set before any of them runs. Every normal path ends in dumpResponse,
 * dumpErrorMsg or helpMsg, each of which calls System.exit(0); only the two catch blocks print and
 * return without exiting.
 */
package com.yunos.emu;

import com.yunos.avd.AvdManager;
import com.yunos.device.DeviceManager;
import com.yunos.skin.SkinManager;
import com.yunos.target.TargetManager;

import java.util.HashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Every field and method here is static, so all state lives in static fields for the length of one
 * process run.
 */
public class Main {
    /**
     * Shared by every method; the debug lines trace which dispatch branch was taken.
     */
    static Logger log = Logger.getLogger(Main.class);
    /**
     * Printed when Utils.getEmuVersion returns null, and always reported as emujarver in the -mi
     * version reply.
     */
    private static final String VERSION = "2.1.0";
    /**
     * Chooses JSON over plain text in dumpResponse, dumpErrorMsg and dumpSuccessMsg. It stays
     * false until cmdParser sees -mi, which happens only after the help and version checks.
     */
    private static boolean mi = false;

    public static void main(String args[]) {
        // All parsing, dispatch, output and process exit happen inside cmdParser.
        cmdParser(args);
    }

    /**
     * 解析命令行选项并分发到对应的动作
     */
    public static void cmdParser(String args[]) {
        // The first six options are flags: hasArg(false) means they take no value, so hasOption is
        // the only way they are read.
        Options opts = new Options();
        opts.addOption(Option.builder("h").longOpt("help").optionalArg(true).hasArg(false).desc("Help on a specific command").build());
        opts.addOption(Option.builder("mi").longOpt("machine-interface").optionalArg(true).hasArg(false).desc("Machine interface,formated output").build());
        opts.addOption(Option.builder("v").longOpt("version").optionalArg(true).hasArg(false).desc("Show version message").build());

        opts.addOption(Option.builder("debug").optionalArg(true).hasArg(false).desc("Print debug message").build());
        opts.addOption(Option.builder("showkernel").optionalArg(true).hasArg(false).desc("Show kernel message").build());
        opts.addOption(Option.builder("noblock").optionalArg(true).hasArg(false).desc("do not block when start emulator").build());

        /*            List Actions            */
        OptionGroup group = new OptionGroup();
        // Commons CLI allows at most one option of a group per command line. Giving two actions,
        // e.g. -create avd -list avd, makes parse throw a ParseException, which the first catch
        // block turns into an error JSON. Each action takes the object kind as its value, such as
        // avd, device, target, skin, emu or accel.
        group.addOption(Option.builder("create").hasArg().desc("Action create").build());
        group.addOption(Option.builder("delete").hasArg().desc("Action delete").build());
        group.addOption(Option.builder("list").hasArg().desc("Action list").build());
        group.addOption(Option.builder("get").hasArg().desc("Action get").build());
        group.addOption(Option.builder("update").hasArg().desc("Action update").build());
        group.addOption(Option.builder("check").hasArg().desc("Action list").build());
        group.addOption(Option.builder("execute").hasArg().desc("Action execute").build());
        opts.addOptionGroup(group);

        // These options take values that are only read by the dispatch below or collected by
        // getOptions. parse does not check their contents, so -lcdwidth abc reaches a manager as
        // the string "abc".
        opts.addOption("name", true, "name of the object");
        opts.addOption("type", true, "type of device,default [phone]");

        opts.addOption("screensize", true, "screen size of the device,default [4.7 inch]");
        opts.addOption("lcdwidth", true, "resolution of width,default [720 px]");
        opts.addOption("lcdheight", true, "resolution of height,default [1280 px]");
        opts.addOption("lcddensity", true, "density of screen");
        opts.addOption("ramsize", true, "ramsize of the device,default [1024 MB]");
        opts.addOption("backcamera", true, "ramsize of the device,default [1024 MB]");
        opts.addOption("frontcamera", true, "ramsize of the device,default [1024 MB]");
        opts.addOption("portrait", true, "defaut [true]");
        opts.addOption(Option.builder("landscape").hasArg().desc("default [true]").build());
        opts.addOption("accelerometer", true, "with accelerometer sensor,default [true]");
        opts.addOption("gyroscope", true, "with gyroscope sensor,default [true]");
        opts.addOption("gps", true, "with gps sensor,default [true]");
        opts.addOption("proximity", true, "with proximity sensor,default [true]");
        opts.addOption("skin", true, "skin name,default noskin");
        opts.addOption("props", true, "add user defined props");


        // AVD settings; several names are shared with device settings, and getOptions picks from
        // them by the key lists each create or update helper passes.
        opts.addOption("device", true, "device name of the avd");
        opts.addOption("apilevel", true, "target ID of the avd");
        opts.addOption("abi", true, "target abi type");
        opts.addOption("graphics", true, "Gpu emulated mode");
        opts.addOption("orientation", true, "init orientation,default portrait");
        opts.addOption("backcamera", true, "with backcamera,default none");
        opts.addOption("frontcamera", true, "with frontcamera,default none");
        opts.addOption("netspeed", true, "network speed,default full");
        opts.addOption("netlatency", true, "network latency,default none");
        opts.addOption("vmheap", true, "vm heap size,default 256MB");
        opts.addOption("internalstorage", true, "internal storage,default 800MB");
        opts.addOption("sdsize", true, "sdcard size,default 100MB");
        opts.addOption("sdpath", true, "the existed sdcard path");
        opts.addOption("keyboard", true, "with keyboard work,default true");
        opts.addOption("newname", true, "new name of the new avd");
        // These flags carry no value; the check and execute branches test them with hasOption to
        // choose a sub-operation.
        opts.addOption("exist", false, "check if existed");
        opts.addOption("status", false, "check object status");
        opts.addOption("protected", false, "check if protected");
        opts.addOption("accel", false, "check if cpu accel worked");
        opts.addOption("stop", false, "stop given virtual device");
        opts.addOption("run", false, "run given virtual device");
        opts.addOption("wipedata", false, "wipe userdata");
        // port and sysdir are read only by execute avd -run and passed on in their own map.
        opts.addOption("port", true, "emulator console port");
        opts.addOption("sysdir", true, "system images directory");

        CommandLine comm = null;
        // DefaultParser accepts options in any order, so an action may come before or after its
        // -name.
        CommandLineParser parser = new DefaultParser();
        try {
            // parse throws ParseException on an unknown option or on a value-taking option given
            // without a value. Control then jumps to the catch that prints an error JSON.
            comm = parser.parse(opts, args);
            // Help takes precedence over everything else: helpMsg prints usage and exits, so -v or
            // an action given alongside -h is ignored.
            if (comm.hasOption("h")) {
                helpMsg();
            }
            // Version is answered before mi is set and before the environment check, so it works
            // even when the emulator path cannot be found. That is why it reads -mi straight from
            // comm.
            if (comm.hasOption("v")) {
                String version = Utils.getEmuVersion();
                if (version == null) {
                    version = VERSION;
                }
                if (comm.hasOption("mi")) {
                    JSONObject ver = new JSONObject();
                    ver.put("version", version);
                    ver.put("emujarver", VERSION);
                    // Code "0" marks success, the counterpart of the "1" that errorResponse uses
                    // for failures.
                    JSONObject res = Utils.buildResponse("0", ver);
                    System.out.println(res.toString());
                } else {
                    System.out.println("YunOS Emulator Manager: " + version);
                }
                // Exits so that no action runs after a version request.
                System.exit(0);
            }
            // Must come before checkEnv, so that the failure below is printed in the format -mi
            // asked for.
            if (comm.hasOption("mi")) {
                log.debug("Got mi option,using machine interface");
                mi = true;
            }
            // dumpErrorMsg exits the process, so no action runs when the environment check fails.
            if (!Utils.checkEnv()) {
                log.error("ENV VALUE Invalid");
                dumpErrorMsg("Get YunOS emulator path failed");
            }

            /* Start functions */

            JSONObject response = new JSONObject();

            // The branches are tested in a fixed order. The option group allows at most one
            // action, so at most one branch runs; with no action the final else sets an error
            // response.
            if (comm.hasOption("create")) {
                log.debug("Got create option");
                // create accepts only avd or device; any other value becomes an error response
                // rather than an exception.
                String createObject = comm.getOptionValue("create");
                if (createObject.equals("avd")) {
                    log.debug("create avd");
                    response = createAvd(comm);
                } else if (createObject.equals("device")) {
                    log.debug("create device");
                    response = createDevice(comm);
                } else {
                    log.info("Invalid create object = " + createObject);
                    response = errorResponse("Invalid create option value =" + createObject);
                }
            }
            else if (comm.hasOption("list")) {
                log.debug("Got list option");
                String obj = comm.getOptionValue("list");
                // type defaults to "all" and is validated before the object kind. So -list foo
                // -type car reports the bad type, not the bad object.
                String type = comm.getOptionValue("type", "all");
                if(!type.equals("all") && !type.equals("phone") && !type.equals("tablet")
                        && !type.equals("ivi")) {
                    response = errorResponse("Invalid list type = " + type);
                }else {
                    /* build list condition */
                    if (obj.equals("avd")) {
                        response = listAvd(type);
                    } else if (obj.equals("device")) {
                        response = listDevice(type);
                    } else if (obj.equals("target")) {
                        response = listTarget(type);
                    } else if (obj.equals("skin")) {
                        response = listSkin(type);
                    } else {
                        log.info("Invalid list option value=" + obj);
                        response = errorResponse("Invalid list option value = " + obj);
                    }
                }
            }
            else if (comm.hasOption("get")) {
                log.debug("Got get option");
                String obj = comm.getOptionValue("get");
                // Every get kind needs -name; for emu the name picks a setting rather than an
                // object.
                if (!comm.hasOption("name")) {
                    response = errorResponse("Missing name option");
                } else {
                    String name = comm.getOptionValue("name");
                    if (obj.equals("avd")) {
                        log.debug("get avd infos,name = " + name);
                        response = getAvd(name);
                    } else if (obj.equals("device")) {
                        log.debug("get device infos, name = " + name);
                        response = getDevice(name);
                    } else if (obj.equals("skin")) {
                        log.debug("get skin infos, name = " + name);
                        // Skins are looked up by name and type together, so -type is required
                        // here, although list treats it as optional.
                        if (!comm.hasOption("type")) {
                            response = errorResponse("Missing option -type");
                        } else {
                            String type = comm.getOptionValue("type");
                            response = getSkin(name, type);
                        }
                    } else if (obj.equals("emu")) {
                        // Only the name emuhome is supported; its path comes from YunosLocation,
                        // and a null result becomes an error response.
                        if (name.equals("emuhome")) {
                            String emuHome = YunosLocation.getEmuHome();
                            if (emuHome == null) {
                                response = errorResponse("Get emuhome failed");
                            } else {
                                JSONObject res = new JSONObject();
                                res.put("emuhome", emuHome);
                                response = Utils.buildResponse("0", res);
                            }
                        } else {
                            response = errorResponse("Invalid name option fot get emu");
                        }
                    } else {
                        log.info("Invalid get option value = " + obj);
                        response = errorResponse("Invalid get option value = " + obj);
                    }
                }
            }
            else if (comm.hasOption("delete")) {
                log.debug("Got delete option");
                // The name is checked before the object kind, so -delete foo without -name reports
                // the missing name.
                if (!comm.hasOption("name")) {
                    response = errorResponse("Missing the obj's name to deleted");
                } else {
                    String obj = comm.getOptionValue("delete");
                    String name = comm.getOptionValue("name");
                    if (obj.equals("avd")) {
                        log.debug("delete avd of given name = " + name);
                        response = deleteAvd(name);
                    } else if (obj.equals("device")) {
                        log.debug("delete device of the given name");
                        response = deleteDevice(name);
                    } else {
                        log.info("Invald obj to be deleted, obj = " + obj);
                        response = errorResponse("Invalid delete option value,values in avd,device");
                    }
                }
            }
            else if (comm.hasOption("update")) {
                log.debug("Got update option");
                // The whole CommandLine is passed on; updateAvd and updateDevice check for -name
                // themselves.
                String obj = comm.getOptionValue("update");
                if (obj.equals("avd")) {
                    response = updateAvd(comm);
                } else if (obj.equals("device")) {
                    response = updateDevice(comm);
                } else {
                    log.info("Invalid obj to be updated, obj = " + obj);
                    response = errorResponse("Invalid update option value");
                }
            }
            else if (comm.hasOption("check")) {
                log.debug("Got check option");
                String obj = comm.getOptionValue("check");
                // accel is tested before the -name requirement, so -check accel needs no name.
                if (obj.equals("accel")) {
                    response = Utils.checkAccel();
                } else if (!comm.hasOption("name")) {
                    response = errorResponse("Missing option name to check");
                } else {
                    String name = comm.getOptionValue("name");
                    String opt = null;
                    if (obj.equals("avd")) {
                        // exist is tested before status, so giving both runs only the existence
                        // check.
                        if (comm.hasOption("exist")) {
                            opt = "exist";
                            response = checkAvd(name, opt);
                        } else if (comm.hasOption("status")) {
                            opt = "status";
                            response = checkAvd(name, opt);
                        } else {
                            log.info("Missing option to check");
                            response = errorResponse("Missing option to check");
                        }
                    } else if (obj.equals("device")) {
                        // For devices the pair is exist and protected; -status is not consulted
                        // here.
                        if (comm.hasOption("exist")) {
                            opt = "exist";
                            response = checkDevice(name, opt);
                        } else if (comm.hasOption("protected")) {
                            opt = "protected";
                            response = checkDevice(name, opt);
                        } else {
                            log.info("Missing option to check");
                            response = errorResponse("Missing option to check");
                        }
                    } else {
                        response = errorResponse("Invalid check option value");
                    }
                }
            }
            else if (comm.hasOption("execute")) {
                log.debug("Got execute option");
                if (!comm.hasOption("name")) {
                    response = errorResponse("Missing option name to execute");
                } else {
                    String obj = comm.getOptionValue("execute");
                    String name = comm.getOptionValue("name");
                    String opt = null;
                    // These flags stay false for stop and wipedata; only the run branch reads
                    // -debug, -showkernel and -noblock.
                    boolean debug = false;
                    boolean showkernel = false;
                    boolean noblock = false;
                    if (obj.equals("avd")) {
                        // Sub-operations are tried in the order stop, run, wipedata, so -stop -run
                        // stops the AVD.
                        if (comm.hasOption("stop")) {
                            opt = "stop";
                            response = executeAvd(name, opt, debug, showkernel, noblock, null);
                        } else if (comm.hasOption("run")) {
                            HashMap<String, String> exeOpts = new HashMap<String, String>();
                            opt = "run";
                            if (comm.hasOption("debug")) {
                                log.debug("print debug message");
                                debug = true;
                            }
                            if (comm.hasOption("showkernel")) {
                                log.debug("show kernel message");
                                showkernel = true;
                            }
                            if (comm.hasOption("noblock")) {
                                log.debug("do not blocking");
                                noblock = true;
                            }
                            // getOptionValue returns null for an absent option, so the map always
                            // holds both keys. For example, only -sysdir /imgs gives {port=null,
                            // sysdir=/imgs}.
                            exeOpts.put("port", comm.getOptionValue("port"));
                            exeOpts.put("sysdir", comm.getOptionValue("sysdir"));
                            response = executeAvd(name, opt, debug, showkernel, noblock, exeOpts);
                        } else if (comm.hasOption("wipedata")) {
                            opt = "wipedata";
                            response = executeAvd(name, opt, debug, showkernel, noblock, null);
                        } else {
                            log.info("Missing option to execute");
                            response = errorResponse("Missing option to execute");
                        }
                    } else {
                        log.info("Invalid execute obj = " + obj);
                        response = errorResponse("Invalid execute option value");
                    }
                }
            } else {
                // Reached when no action option was given, since the group does not require one.
                log.error("missing action option");
                response = errorResponse("Missing or invalid action option");
            }

            // Prints and exits; the response reaches stdout only in -mi mode.
            dumpResponse(response);

        } catch (ParseException e) {
            // This error JSON is printed whatever mi says. When parsing fails, mi has not been
            // read from the command line yet.
            log.error(e.getMessage());
            JSONObject response = errorResponse(e.getMessage());
            System.out.println(response.toString());
        } catch (Exception e) {
            // Any other exception from a manager or from Utils ends here. A null message, e.g.
            // from a NullPointerException, becomes "inner error" through errorResponse.
            log.error(e.getMessage());
            JSONObject response = errorResponse(e.getMessage());
            System.out.println(response.toString());
        }

    } /* end cmdParser */

    /**
     * 功能：创建新的AVD 选项：-create avd -name <AVD的名字> -device <设备名> -apilevel
     * <Api的类型> -abi <ABI类型> [-skin <皮肤名>] [-graphics <GPU模式>]
     *
     * @param comm 命令行解析后的结果
     */
    public static JSONObject createAvd(CommandLine comm) {
        log.debug("create a new avd");
        // These four must all be present. The message names the first one missing in array order,
        // e.g. with only -name and -device given it reads "Missing required option:-apilevel".
        String[] requiredOpts = {"name", "device", "apilevel", "abi"};
        // Optional keys enter the map only when present on the command line, so the manager sees
        // the key absent wherever it must apply its own default.
        String[] optionalOpts = {"graphics", "orientation", "backcamera", "frontcamera",
                "netspeed", "netlatency", "ramsize", "vmheap", "internalstorage", "sdsize",
                "sdpath", "skin", "keyboard", "props"};
        JSONObject res = new JSONObject();
        /* get details and options */
        String msg = checkRequiredOptions(comm, requiredOpts);
        if (msg != null) {
            res = errorResponse(msg);
        } else {
            HashMap<String, String> opts = getOptions(requiredOpts, optionalOpts, comm);
            AvdManager avdManager = new AvdManager();
            log.info("begin create new avd");
            // The manager's JSON is returned unchanged and printed later by dumpResponse.
            res = avdManager.createNewAvd(opts);
        }
        return res;
    }

    /**
     * 功能：创建新的设备 选项： -create device -name <设备名称> -type <设备类型> [-screensize <屏幕尺寸>]
     * [-lcdwidth <宽>] [-lcdheight <高>]
     *
     * @param comm 命令行解析后的结果
     */
    public static JSONObject createDevice(CommandLine comm) {
        log.debug("create a new device");
        // Device creation needs only name and type. For example, -create device -name p1 -type
        // phone -lcdwidth 1080 yields the map {name=p1, type=phone, lcdwidth=1080}.
        String[] requiredOpts = {"name", "type"};
        String[] optionalOpts = {"screensize", "lcdwidth", "lcdheight", "lcddensity",
                "ramsize", "backcamera", "frontcamera", "portrait", "landscape", "accelerometer",
                "gyroscope", "gps", "proximity", "skin"};
        JSONObject res = new JSONObject();
        /* build create condition from command line options */
        String msg = checkRequiredOptions(comm, requiredOpts);
        if (msg != null) {
            res = errorResponse(msg);
        } else {
            HashMap<String, String> opts = getOptions(requiredOpts, optionalOpts, comm);
            DeviceManager deviceManager = new DeviceManager();
            res = deviceManager.createDevice(opts);
        }
        return res;
    }

    /**
     * 功能：更新AVD 选项：-update avd -name <AVD名称>[...] 更新选项和创建的选项一样
     *
     * @param comm 命令行解析后的结果
     */
    public static JSONObject updateAvd(CommandLine comm) {
        // Only name is required, to find the AVD. Every other key is optional, so an update can
        // change a single field, and newname can rename the AVD.
        String[] requiredOpts = {"name"};
        String[] optionalOpts = {"newname", "device", "apilevel", "abi", "graphics",
                "orientation", "backcamera", "frontcamera", "netspeed", "netlatency", "ramsize",
                "vmheap", "internalstorage", "sdsize", "sdpath", "skin", "keyboard", "props"};
        JSONObject res = new JSONObject();
        log.debug("update avd");
        /* get details and options */
        String msg = checkRequiredOptions(comm, requiredOpts);
        if (msg != null) {
            res = errorResponse(msg);
        } else {
            HashMap<String, String> opts = getOptions(requiredOpts, optionalOpts, comm);
            AvdManager avdManager = new AvdManager();
            res = avdManager.updateAvd(opts);
        }
        return res;
    }

    /**
     * update device
     */
    public static JSONObject updateDevice(CommandLine comm) {
        // type is optional here, unlike in createDevice, so an update may leave the stored type
        // alone.
        String[] requiredOpts = {"name"};
        String[] optionalOpts = {"type", "screensize", "lcdwidth", "lcdheight", "lcddensity", "ramsize",
                "backcamera", "frontcamera", "portrait", "landscape", "accelerometer", "gyroscope",
                "gps", "proximity", "skin"};
        JSONObject res = new JSONObject();

        String msg = checkRequiredOptions(comm, requiredOpts);
        if (msg != null) {
            res = errorResponse(msg);
        } else {
            HashMap<String, String> opts = getOptions(requiredOpts, optionalOpts, comm);
            DeviceManager deviceManager = new DeviceManager();
            res = deviceManager.updateDevice(opts);
        }
        return res;
    }

    /**
     * 把核对后的命令传递给相关的管理类进行处理 功能： 列出AVD或设备或目标： emu -list <avd|device|target|skin>
     * [-type <all|phone|tablet|ivi>]
     *
     * @param type 类型 all, phone, tablet, ivi
     */
    public static JSONObject listAvd(String type) {
        // When called from cmdParser, type is already limited to all, phone, tablet or ivi.
        log.debug("list avd");
        // The empty object is replaced by the manager's result. Each list, get and delete helper
        // follows this shape, with a new manager per call.
        JSONObject res = new JSONObject();
        AvdManager avdManager = new AvdManager();
        res = avdManager.listAvds(type);
        return res;
    }

    public static JSONObject listDevice(String type) {
        // Lists devices through a new DeviceManager, passing the type filter through as given.
        log.debug("list device = " + type);
        JSONObject res = new JSONObject();
        DeviceManager deviceManager = new DeviceManager();
        res = deviceManager.listDevice(type);
        return res;
    }

    public static JSONObject listTarget(String type) {
        // Targets are listed by the same type filter as devices and AVDs.
        log.debug("list target = " + type);
        JSONObject res = new JSONObject();
        TargetManager targetManager = new TargetManager();
        res = targetManager.listTarget(type);
        return res;
    }

    public static JSONObject listSkin(String type) {
        // Skins use the type filter too; get skin needs the type as well.
        log.debug("list skin = " + type);
        JSONObject res = new JSONObject();
        SkinManager skinManager = new SkinManager();
        res = skinManager.listSkin(type);
        return res;
    }

    /**
     * get info of given avd
     *
     * @param name avd name
     */
    public static JSONObject getAvd(String name) {
        // Logs the name and returns AvdManager's JSON as is.
        log.debug(name);
        JSONObject res = new JSONObject();
        AvdManager avdManager = new AvdManager();
        res = avdManager.getAvd(name);
        return res;
    }

    public static JSONObject getDevice(String name) {
        // The name is passed through unchecked; cmdParser has already required -name.
        log.debug(name);
        JSONObject res = new JSONObject();
        DeviceManager deviceManager = new DeviceManager();
        res = deviceManager.getDevice(name);
        return res;
    }

    public static JSONObject getSkin(String name, String type) {
        // Both name and type go to SkinManager, which identifies a skin by the pair.
        log.debug(name);
        JSONObject res = new JSONObject();
        SkinManager skinManager = new SkinManager();
        res = skinManager.getSkin(name, type);
        return res;
    }

    public static JSONObject deleteAvd(String name) {
        // Delete outcomes, including a missing AVD, come back only as the manager's JSON.
        log.debug(name);
        JSONObject res = new JSONObject();
        AvdManager avdManager = new AvdManager();
        res = avdManager.deleteAvd(name);
        return res;
    }

    public static JSONObject deleteDevice(String name) {
        // Device deletion is delegated the same way; cmdParser has already required -name.
        log.debug(name);
        JSONObject res = new JSONObject();
        DeviceManager deviceManager = new DeviceManager();
        res = deviceManager.deleteDevice(name);
        return res;
    }

    public static JSONObject checkAvd(String name, String opt) {
        JSONObject res = new JSONObject();
        AvdManager avdManager = new AvdManager();
        // opt is one of the literals cmdParser passes, exist or status. Any other value gives an
        // error JSON with code 1.
        if (opt.equals("exist")) {
            res = avdManager.checkAvdExist(name);
        } else if (opt.equals("status")) {
            res = avdManager.checkAvdStatus(name);
        } else {
            res = errorResponse("Invalid check avd option, options: -exist|-status");
        }
        return res;
    }

    public static JSONObject checkDevice(String name, String opt) {
        JSONObject res = new JSONObject();
        DeviceManager deviceManager = new DeviceManager();
        if (opt.equals("exist")) {
            res = deviceManager.checkExist(name);
        } else if (opt.equals("protected")) {
            res = deviceManager.checkProtected(name);
        } else {
            // Unlike checkAvd, this fallback builds its reply through Utils.buildResponse with
            // code "1", and puts the name, not the option, in the message.
            res = Utils.buildResponse("1", "Invalid device check option:" + name);
        }
        return res;
    }

    public static JSONObject executeDevice(String name, String opt) {
        JSONObject res = new JSONObject();
        res = errorResponse("TODO: -execute device");
        return res;
    }

    public static JSONObject executeAvd(String name, String opt, boolean debug,
            boolean showkernel, boolean noblock, HashMap<String, String> opts) {
        JSONObject res = new JSONObject();
        // Each branch creates its own AvdManager. Only run uses debug, showkernel, noblock and the
        // extra map; that map is null on the other paths from cmdParser.
        if (opt.equals("run")) {
            log.debug("run avd = " + name);
            AvdManager avdManager = new AvdManager();
            res = avdManager.runAvd(name, debug, showkernel, noblock, opts);
        } else if (opt.equals("stop")) {
            log.debug("stop avd = " + name);
            AvdManager avdManager = new AvdManager();
            res = avdManager.stopAvd(name);
        } else if (opt.equals("wipedata")) {
            log.debug("Wipe data avd = " + name);
            AvdManager avdManager = new AvdManager();
            res = avdManager.wipeDataAvd(name);
        } else {
            res = errorResponse("Invalid exucte option " + name);
        }
        return res;
    }

    /**
     * 功能：从命令行取出必需选项和已提供的可选选项的值
     *
     * @return 以Hashmap<String,String> 返回分析后的内容
     */
    public static HashMap<String, String> getOptions(String[] required, String[] optional,
            CommandLine comm) {
        // Builds a flat name-to-value map that the managers read as create or update settings.
        HashMap<String, String> opts = new HashMap<String, String>();

        // Required names are copied without hasOption because checkRequiredOptions has already
        // confirmed them. Called without that check, a missing one would be stored with a null
        // value.
        for (String name : required) {
            log.debug("Got required option: " + name + "=>" + comm.getOptionValue(name));
            opts.put(name, comm.getOptionValue(name));
        }
        // The debug line logs every optional name, with null for absent ones, but only options
        // actually given enter the map.
        for (String name : optional) {
            log.debug("Got optional option: " + name + "=>" + comm.getOptionValue(name));
            if (comm.hasOption(name)) {
                opts.put(name, comm.getOptionValue(name));
            }
        }
        return opts;
    }

    /**
     * 打印解析后的选项
     *
     * @param jsonOpts 解析后的选项
     */
    public static void showParsedOpts(JSONObject jsonOpts) {
        // Prints a header and the JSON text to stdout; unlike the dump methods it does not exit.
        System.out.println("Parsed Options:");
        String jsonStr = jsonOpts.toString();
        System.out.println(jsonStr);
    }

    /**
     * 核对必须的参数是否提供
     */
    public static String checkRequiredOptions(CommandLine comm, String[] opts) {
        // Returns at the first missing name, so the message reports one option even when several
        // are absent; null means all were given.
        for (String optName : opts) {
            if (!comm.hasOption(optName)) {
                log.debug("missing required option=" + optName);
                return "Missing required option:-" + optName;
            }
        }
        return null;
    }

    /**
     * Dump the response with machine interface; the CLI output is not supported yet
     *
     * @param json response to dump
     */
    public static void dumpResponse(JSONObject json) {
        // Without -mi the response is dropped and a message asking for -mi is printed instead.
        // dumpErrorMsg exits by itself, so the exit below is reached only in -mi mode.
        if (mi) {
            log.debug("using machine interface");
            String jsonstr = json.toString();
            System.out.println(jsonstr);
        } else {
            log.debug("using cli");
            dumpErrorMsg("CLI is not ready,please use Machine Interface, add -mi option!");
        }
        System.exit(0);
    }

    public static JSONObject errorResponse(String msg) {
        // Builds the error object without printing it; code is the string "1", not a number.
        JSONObject json = new JSONObject();
        json.put("code", "1");
        if (msg == null) {
            json.put("msg", "inner error");
        } else {
            json.put("msg", msg);
        }
        return json;
    }

    public static void dumpErrorMsg(String msg) {
        // In plain mode two lines are printed, the second pointing the user to -h.
        if (mi) {
            JSONObject json = new JSONObject();
            json.put("code", "1");
            json.put("msg", msg);
            String jsonstr = json.toString();
            System.out.println(jsonstr);
        } else {
            System.out.println("ERROE: " + msg);
            System.out.println("Using -h to see help msg!");
        }
        // The exit status is 0 even for errors, so callers must read the code field or the text to
        // detect a failure.
        System.exit(0);
    }

    public static void dumpSuccessMsg(String msg) {
        // Mirrors dumpErrorMsg with code "0" and a SUCCESS prefix, and likewise ends the process.
        if (mi) {
            JSONObject json = new JSONObject();
            json.put("code", "0");
            json.put("msg", msg);
            String jsonstr = json.toString();
            System.out.println(jsonstr);
        } else {
            System.out.println("SUCCESS: " + msg);
        }
        System.exit(0);
    }

    /* End all functions */

    public static void helpMsg() {
        // The format %-30s, and %-18s%-20s further down, left-align names in fixed-width columns
        // so the descriptions line up. For example, "-name" is padded to 18 characters.
        System.out.println("Usage:");
        System.out.println("\temu [global options] [-action] <object> [action options]\n");
        System.out.printf("%s\n", "Global Options:");
        System.out.println();
        System.out.printf("\t%-30s%s\n", "-h, --help", ": Show this message and exist");
        System.out.printf("\t%-30s%s\n", "-v, --version", ": Show version and exist");
        System.out.printf("\t%-30s%s\n", "-mi, --machine-interface",
                ": Machine interface,formated output of JSON");
        System.out.println();
        System.out.println("Actions:");
        System.out.printf("\t%-12s%s\n", "-create", "<device|avd>");
        System.out.printf("\t%-12s%s\n", "-list", "<device|target|avd|skin> [-type <phone|tablet>]");
        System.out.printf("\t%-12s%s\n", "-get", "<device|avd|skin> -name <arg>");
        System.out.printf("\t%-12s%s\n", "-delete", "<device|avd> -name <arg>");
        System.out.printf("\t%-12s%s\n", "-update", "<device|avd> -name <arg> [options]");
        System.out.printf("\t%-12s%s\n", "-check", "<device|avd> -name <arg> [-exist|-status|-protected]");
        System.out.printf("\t%-12s%s\n", "-execute", "<avd> -name <arg> [-run|-stop|-wipedata]");

        System.out.println("\nActionsHelp:");

        System.out.println("\nUsage-1: emu [global options] -create avd [action options]");
        System.out.println("Options:");
        System.out.printf("\t%-18s%-20s%s\n", "-name", "<arg>", ": Name of the new AVD. [required]");
        System.out.printf("\t%-18s%-20s%s\n", "-device", "<arg>", ": Device name, the optional device definition to use. [required]");
        System.out.printf("\t%-18s%-20s%s\n", "-apilevel", "<arg>", ": YunOS Api Level. [required]");
        System.out.printf("\t%-18s%-20s%s\n", "-abi", "<arg>", ": ABI type. [required]");
        System.out.printf("\t%-18s%-20s%s\n", "-orientation", "<portrait|lanscape>", ": The init orientation,default portrait");
        System.out.printf("\t%-18s%-20s%s\n", "-graphics", "<host|mesa>", ": gpu mode, default host");
        System.out.printf("\t%-18s%-20s%s\n", "-backcamera", "<arg>", ": Backcamera type,default none");
        System.out.printf("\t%-18s%-20s%s\n", "-frontcamera", "<arg>", ": Frontcamera type,default none");
        System.out.printf("\t%-18s%-20s%s\n", "-netspeed", "<arg>", ": Network speed,Full,HSDPA,UMTS,EDGE,GPRS,HSCSD,GSM,default full");
        System.out.printf("\t%-18s%-20s%s\n", "-netlatency", "<arg>", ": Network latency,None,UMTS,EDGE,GPRS,default none");
        System.out.printf("\t%-18s%-20s%s\n", "-ramsize", "<arg>", ": Ramsize of the AVD,default 1024 MB");
        System.out.printf("\t%-18s%-20s%s\n", "-vmheap", "<arg>", ": VMheap size,default 256 MB");
        System.out.printf("\t%-18s%-20s%s\n", "-internalstorage", "<arg>", ": Internal storage,default 800 MB");
        System.out.printf("\t%-18s%-20s%s\n", "-sdsize", "<arg>", ": Size of the sdcard,default 100 MB");
        System.out.printf("\t%-18s%-20s%s\n", "-sdpath", "<arg>", ": The path of your sdcard");
        System.out.printf("\t%-18s%-20s%s\n", "-skin", "<arg>", ": Skin for the new AVD,default noskin");
        System.out.printf("\t%-18s%-20s%s\n", "-keyboard", "<true|false>", ": Enable interact with AVD with hardware keyboard,default true");

        System.out.println("\nUsage-2: emu [global options] -create device [action options]");
        System.out.println("Options:");
        System.out.printf("\t%-18s%-20s%s\n", "-name", "<arg>", ": Name of a new device. [required]");
        System.out.printf("\t%-18s%-20s%s\n", "-type", "<phone|tablet>", ": Device type,default phone");
        System.out.printf("\t%-18s%-20s%s\n", "-screensize", "<arg>", ": Screen Size of the device");
        System.out.printf("\t%-18s%-20s%s\n", "-lcdwidth", "<arg>", ": Resolution of width,default 720 px");
        System.out.printf("\t%-18s%-20s%s\n", "-lcdheight", "<arg>", ": Resolution of height,default 1280 px");
        System.out.printf("\t%-18s%-20s%s\n", "-ramsize", "<arg>", ": Ramsize of the new device,default 1024 MB");
        System.out.printf("\t%-18s%-20s%s\n", "-backcamera", "<true|false>", ": With backcamera of the new device,default true");
        System.out.printf("\t%-18s%-20s%s\n", "-frontcamera", "<true|false>", ": With frontcamera of the new device,default true");
        System.out.printf("\t%-18s%-20s%s\n", "-portrait", "<true|false>", ": Portrait state,default true");
        System.out.printf("\t%-18s%-20s%s\n", "-landscape", "<true|false>", ": Landscape state,default true");
        System.out.printf("\t%-18s%-20s%s\n", "-accelerometer", "<true|false>", ": With accelerometer sensor,default true");
        System.out.printf("\t%-18s%-20s%s\n", "-gyroscope", "<true|false>", ": With gyroscope sensor,default true");
        System.out.printf("\t%-18s%-20s%s\n", "-gps", "<true|false>", ": With gps sensor,default true");
        System.out.printf("\t%-18s%-20s%s\n", "-proximity", "<true|false>", ": With proximity sensor,default true");
        System.out.printf("\t%-18s%-20s%s\n", "-skin", "<arg>", ": Default skin for the new device");

        System.out.println("\nUsage-3: emu [global options] -update <device|avd> -name <arg> [action options]");
        System.out.println("Options:");
        System.out.printf("\t%-18s%-20s%s\n", "-name", "<arg>", ": Name of the AVD or Device to update. [required]");
        System.out.println("\tOther detail options of AVD or Device refer to CREATE action");

        System.out.println("\nUsage-4: emu [global options] -list <avd|device|target|skin> [action options]");
        System.out.println("Options:");
        System.out.printf("\t%-18s%-20s%s\n", "-type", "<all|phone|tablet>", ": The type of the object to list,default all");

        System.out.println("\nUsage-5: emu [global options] -get <avd|device|skin> [options]");
        System.out.println("Options:");
        System.out.printf("\t%-18s%-20s%s\n", "-name", "<arg>", ": Name of AVD,Device or Skin to get details. [required]");

        System.out.println("\nUsage-6: emu [global options] -delete <avd|device|skin> [options]");
        System.out.println("Options:");
        System.out.printf("\t%-18s%-20s%s\n", "-name", "<arg>", ": Name of AVD,Device or Skin to delete. [required]");

        System.out.println("\nUsage-7: emu [global options] -check <avd|device> [-exist|-status|-protected]");
        System.out.println("Options:");
        System.out.printf("\t%-18s%-20s%s\n", "-name", "<arg>", ": Name of the AVD or Device to check. [required]");
        System.out.printf("\t%-18s%-20s%s\n", "-exist", "", ": Check given AVD or Device if existed");
        System.out.printf("\t%-18s%-20s%s\n", "-status", "", ": Check given AVD's status");
        System.out.printf("\t%-18s%-20s%s\n", "-protected", "", ": Check given Device's if protected,if protected,can't be deleted or updated");

        System.out.println("\nUsage-8: emu [global options] -execute avd [-stop|-run|-wipedata]");
        System.out.println("Options:");
        System.out.printf("\t%-18s%-20s%s\n", "-name", "<arg>", ": Name of the AVD to execute. [required]");
        System.out.printf("\t%-18s%-20s%s\n", "-stop", "", ": Stop the given virtual device");
        System.out.printf("\t%-18s%-20s%s\n", "-run", "", ": Run the given virtual device");
        System.out.printf("\t%-18s%-20s%s\n", "-wipedata", "", ": Wipe user data");
        System.out.printf("\t%-18s%-20s%s\n", "-showkernel", "", ": Show kernel message");
        System.out.printf("\t%-18s%-20s%s\n", "-port", "", ": Emulator console port,even number between 9554-9680");
        System.out.printf("\t%-18s%-20s%s\n", "-sysdir", "", ": System images directory");
        // Exits so that cmdParser never goes on to an action after printing help.
        System.exit(0);
    }

}
