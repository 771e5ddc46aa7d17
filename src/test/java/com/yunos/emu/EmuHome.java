package com.yunos.emu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs the tool as a user does, in a JVM of its own (Main ends with System.exit), against the
 * emulator home of the tests: target/classes. What a test lays out there is removed by clean(),
 * so that none of it lands in the jar.
 */
public class EmuHome {
	public static final File HOME = new File(YunosLocation.getEmuHome());
	private static final String[] LAID_OUT = {"avd", "tools", "system-images", "resources",
			"emulogs.txt", YunosConstant.CHANGE_LOG, YunosConstant.VINString};

	public static Process start(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd)
				.redirectError(Redirect.appendTo(new File(HOME.getParentFile(), "emu-test-stderr.log")))
				.start();
	}

	/** The whole stdout of one run. */
	public static String run(String... args) throws Exception {
		Process proc = start(args);
		String out = read(proc.getInputStream());
		proc.waitFor();
		return out;
	}

	/** The JSON line that a run with -mi prints last. */
	public static JSONObject mi(String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		all.add(0, "-mi");
		String[] lines = run(all.toArray(new String[0])).trim().split("\n");
		return new JSONObject(lines[lines.length - 1]);
	}

	public static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toString("UTF-8");
	}

	/** Copies the stand-in home, stubs/, into the test home, run bits kept. */
	public static void layOutStubs() throws Exception {
		final Path stubs = Paths.get("stubs");
		for (Path from : (Iterable<Path>) Files.walk(stubs)::iterator) {
			Path to = HOME.toPath().resolve(stubs.relativize(from).toString());
			if (Files.isDirectory(from)) {
				Files.createDirectories(to);
			} else {
				Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Kills the stand-in emulators still running, then removes all that tests laid out. */
	public static void clean() throws Exception {
		File[] avds = new File(HOME, "avd").listFiles();
		for (File avd : avds == null ? new File[0] : avds) {
			File lock = new File(avd, "hardware-qemu.ini.lock");
			if (lock.isFile()) {
				new ProcessBuilder("kill", "-9", new String(Files.readAllBytes(lock.toPath())).trim())
						.start().waitFor();
			}
		}
		for (String name : LAID_OUT) {
			Utils.deleteDir(new File(HOME, name));
		}
	}
}
