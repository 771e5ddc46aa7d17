/*
 * Drives the tool's AVD commands end to end: each call runs Main in a separate JVM through
 * EmuHome.mi and checks the code, message or results of the JSON line it prints, along with the
 * files left under avd/. Before every test the stub home is copied into the test home, and
 * afterwards any emulator still running is killed and everything laid out is removed, so tests
 * share no AVDs, devices or logs. The create helper pins each AVD to API level level-1 and ABI
 * x86, and copyTarget adds images for device types other than phone.
 */
package com.yunos.avd;

import static com.yunos.emu.EmuHome.HOME;
import static com.yunos.emu.EmuHome.mi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yunos.emu.EmuHome;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AVDs under avd/, made from a device and a target, run by the stand-in emulator. */
public class AvdManagerTest {
	/**
	 * Each AVD gets a name.ini file and a name.avd folder here.
	 */
	private static final File AVD_HOME = new File(HOME, "avd");

	@Before
	public void setUp() throws Exception {
		// Copying afresh keeps an earlier test's changes, such as a replaced emulator script, out
		// of this one.
		EmuHome.layOutStubs();
	}

	@After
	public void tearDown() throws Exception {
		// Runs even when an assertion fails, so a started emulator does not outlive its test.
		EmuHome.clean();
	}

	private static JSONObject create(String name, String device, String... more) throws Exception {
		// Extra arguments go after these ten; create("a2", "phone", "-ramsize", "4096") gives
		// twelve.
		String[] args = {"-create", "avd", "-name", name, "-device", device, "-apilevel", "level-1", "-abi", "x86"};
		// For that example, copyOf pads the array with two nulls, which arraycopy then overwrites.
		String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return mi(all);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Reads results.status of a -check -status call, such as "running" or "stopped".
	 */
	private static String status(String name) throws Exception {
		return mi("-check", "avd", "-name", name, "-status").getJSONObject("results").getString("status");
	}

	@Test
	public void createAvdWritesIniFolderAndSdcard() throws Exception {
		assertEquals("0", create("a1", "phone").getString("code"));
		assertTrue(read(new File(AVD_HOME, "a1.ini")).contains("target=level-1"));
		String config = read(new File(AVD_HOME, "a1.avd/config.ini"));
		assertTrue(config.contains("hw.device.name=phone"));
		// The system image path joins the API level, the ABI and the device type.
		assertTrue(config.contains("image.sysdir.1=system-images/level-1/x86/phone"));
		assertTrue(config.contains("skin.name=720x1280"));
		assertTrue(read(new File(AVD_HOME, "a1.avd/build.prop")).contains("persist.qemu.product.device=phone"));
		File sdcard = new File(AVD_HOME, "a1.avd/sdcard.img");
		// The file can still be empty right after create, so the loop polls up to 50 times at 100
		// ms, five seconds in all, before checking its size.
		for (int i = 0; i < 50 && sdcard.length() == 0; i++) {
			Thread.sleep(100); // the sdcard tool is started, not waited for
		}
		// 1152 shifted left by 20 is 1152 MiB, that is 1207959552 bytes.
		assertEquals(1152L << 20, sdcard.length());
	}

	@Test
	public void createRefusesNameDeviceRamsizeOrMissingTarget() throws Exception {
		// This first AVD makes the next identical create a duplicate.
		create("a1", "phone");
		assertEquals("1", create("a1", "phone").getString("code"));
		// A name with a space is refused.
		assertEquals("1", create("a 2", "phone").getString("code"));
		assertEquals("1", create("a2", "nope").getString("code"));
		assertEquals("1", create("a2", "phone", "-ramsize", "4096").getString("code"));
		// Tablet is a known device but has no image under level-1/x86 in this home, so the target
		// is missing.
		assertEquals("1", create("a2", "tablet").getString("code"));
		// Likewise, there is no image for this ABI.
		assertEquals("1", mi("-create", "avd", "-name", "a2", "-device", "phone", "-apilevel", "level-1",
				"-abi", "armeabi-v7a").getString("code"));
		// None of the refused creates wrote an a2 entry.
		assertFalse(new File(AVD_HOME, "a2.ini").exists());
	}

	@Test
	public void listGetAndCheckAvds() throws Exception {
		create("a1", "phone");
		JSONArray all = mi("-list", "avd").getJSONArray("results");
		assertEquals(1, all.length());
		assertEquals("a1", all.getJSONObject(0).getString("name"));
		// A type filter matching no AVD gives an empty array.
		assertEquals(0, mi("-list", "avd", "-type", "tablet").getJSONArray("results").length());

		JSONObject details = mi("-get", "avd", "-name", "a1").getJSONObject("results");
		assertEquals("phone", details.getString("device"));
		assertEquals("1", details.getString("ready"));
		assertEquals("stopped", details.getString("status"));
		assertEquals("1", mi("-get", "avd", "-name", "nope").getString("code"));

		assertEquals("yes", mi("-check", "avd", "-name", "a1", "-exist").getJSONObject("results").getString("exist"));
		assertEquals("no", mi("-check", "avd", "-name", "nope", "-exist").getJSONObject("results").getString("exist"));
		assertEquals("stopped", status("a1"));
		assertEquals("1", mi("-check", "avd", "-name", "nope", "-status").getString("code"));

		File config = new File(AVD_HOME, "a1.avd/config.ini");
		// Editing config.ini by hand changes what -get reports, so get reads the file on each
		// call.
		Files.write(config.toPath(), read(config).replace("hw.sdCard=yes", "hw.sdCard=no").getBytes("UTF-8"));
		assertEquals("no", mi("-get", "avd", "-name", "a1").getJSONObject("results").getString("sdcard"));
	}

	@Test
	public void avdWhoseDeviceIsDeletedIsShownNotReady() throws Exception {
		// The AVD rests on a user device, which, unlike a built-in, can be deleted from under it.
		mi("-create", "device", "-name", "my1", "-type", "phone");
		create("b1", "my1");
		mi("-delete", "device", "-name", "my1");
		JSONObject details = mi("-get", "avd", "-name", "b1").getJSONObject("results");
		// The AVD is still shown by get but is marked not ready with the reason. It is left out of
		// the type filter and refused on update with the same reason.
		assertEquals("0", details.getString("ready"));
		assertEquals("Invalid device type for avd b1", details.getString("errormsg"));
		assertEquals(0, mi("-list", "avd", "-type", "phone").getJSONArray("results").length());
		assertEquals("Invalid device type for avd b1", mi("-update", "avd", "-name", "b1", "-ramsize", "1024").getString("msg"));
	}

	@Test
	public void updateAndRenameAvd() throws Exception {
		// a1 starts with keyboard no and one extra build property; a3 uses the phone skin.
		create("a1", "phone", "-keyboard", "no", "-props", "a.b=1");
		create("a3", "phone", "-skin", "phone");
		// Rename, new ramsize, keyboard and props all go in one call.
		assertEquals("0", mi("-update", "avd", "-name", "a1", "-newname", "a2", "-ramsize", "2048",
				"-keyboard", "yes", "-props", "c.d=2").getString("code"));
		// The old ini and folder are gone after the rename.
		assertFalse(new File(AVD_HOME, "a1.ini").exists());
		assertFalse(new File(AVD_HOME, "a1.avd").exists());
		JSONObject details = mi("-get", "avd", "-name", "a2").getJSONObject("results");
		assertEquals("2048", details.getString("ramsize"));
		assertEquals("phone", details.getString("device"));
		String config = read(new File(AVD_HOME, "a2.avd/config.ini"));
		assertTrue(config.contains("hw.keyboard=yes"));
		assertTrue(config.contains("skin.name=720x1280")); // a size skin stays one beside skin/phone/phone
		assertTrue(read(new File(AVD_HOME, "a2.avd/build.prop")).contains("c.d=2"));
		// An update that does not touch the skin keeps the named skin phone.
		assertEquals("0", mi("-update", "avd", "-name", "a3", "-ramsize", "1024").getString("code"));
		assertTrue(read(new File(AVD_HOME, "a3.avd/config.ini")).contains("skin.name=phone"));

		// Each of these is refused: ramsize 4096, a new sdcard size, a missing target, a newname
		// another AVD already has, and an unknown AVD.
		assertEquals("1", mi("-update", "avd", "-name", "a2", "-ramsize", "4096").getString("code"));
		assertEquals("1", mi("-update", "avd", "-name", "a2", "-sdsize", "5").getString("code"));
		assertEquals("Do not find the target", mi("-update", "avd", "-name", "a2", "-apilevel", "level-9").getString("msg"));
		assertEquals("1", mi("-update", "avd", "-name", "a2", "-newname", "a3").getString("code"));
		assertEquals("1", mi("-update", "avd", "-name", "nope", "-ramsize", "1024").getString("code"));
		// The refusals left a2 where it was.
		assertTrue(new File(AVD_HOME, "a2.avd/config.ini").isFile());

		// Gives the tablet type an image, so the device change has a target.
		copyTarget("tablet");
		assertEquals("0", mi("-update", "avd", "-name", "a2", "-device", "tablet").getString("code"));
		// Changing the device moves the system image path to the tablet folder.
		assertTrue(read(new File(AVD_HOME, "a2.avd/config.ini")).contains("image.sysdir.1=system-images/level-1/x86/tablet"));
	}

	private static void copyTarget(String type) throws Exception {
		// Copies the files of the phone image folder into a sibling folder named by the type.
		File phone = new File(HOME, "system-images/level-1/x86/phone");
		File to = new File(phone.getParentFile(), type);
		to.mkdirs();
		for (File image : phone.listFiles()) {
			Files.copy(image.toPath(), new File(to, image.getName()).toPath());
		}
	}

	@Test
	public void wipedataRemovesEmulatorFilesOnly() throws Exception {
		create("a1", "phone");
		File folder = new File(AVD_HOME, "a1.avd");
		// These are files the emulator writes while running; they are created empty here so
		// wipedata has something to remove.
		String[] wiped = {"userdata-qemu.img", "cache.img", "hardware-qemu.ini", "emulator-user.ini", "buildversion"};
		for (String name : wiped) {
			new File(folder, name).createNewFile();
		}
		assertEquals("0", mi("-execute", "avd", "-name", "a1", "-wipedata").getString("code"));
		for (String name : wiped) {
			assertFalse(name, new File(folder, name).exists());
		}
		// The AVD's own config and sdcard are kept.
		assertTrue(new File(folder, "config.ini").exists());
		assertTrue(new File(folder, "sdcard.img").exists());
		assertEquals("1", mi("-execute", "avd", "-name", "nope", "-wipedata").getString("code"));
	}

	@Test
	public void runNoblockUntilStoppedOnUserDevice() throws Exception {
		mi("-create", "device", "-name", "my1", "-type", "phone");
		create("b1", "my1");
		// With -noblock the call returns once the emulator is started.
		JSONObject res = mi("-execute", "avd", "-name", "b1", "-run", "-noblock");
		assertEquals("0", res.getString("code"));
		assertEquals("running success", res.getString("results"));
		// The log records the arguments the emulator was given.
		String log = read(new File(HOME, "emulogs.txt"));
		assertTrue(log.contains("-avd b1"));
		// (?s) lets .* cross lines. The serial is twelve upper-case hex digits: the host MAC with
		// its colons dropped, as genSerialno builds it.
		assertTrue(log.matches("(?s).*-append kdbus androidboot\\.serialno=[0-9A-F]{12}\\s.*"));

		// While the AVD is running, a second run, wipedata and delete are all refused.
		assertEquals("running", status("b1"));
		assertEquals("1", mi("-execute", "avd", "-name", "b1", "-run", "-noblock").getString("code"));
		assertEquals("1", mi("-execute", "avd", "-name", "b1", "-wipedata").getString("code"));
		assertEquals("1", mi("-delete", "avd", "-name", "b1").getString("code"));

		assertEquals("0", mi("-execute", "avd", "-name", "b1", "-stop").getString("code"));
		assertEquals("stopped", status("b1"));
		// Stopping an AVD that is already stopped still reports success.
		assertEquals("0", mi("-execute", "avd", "-name", "b1", "-stop").getString("code"));
	}

	@Test
	public void runNoblockWithAnEmulatorWritingMuchToStderr() throws Exception {
		create("a1", "phone");
		File tools = new File(HOME, "tools");
		new File(tools, "emulator").renameTo(new File(tools, "emulator.stub"));
		// The wrapper writes 300000 x characters to stderr, made by turning zero bytes into x, and
		// then runs the renamed emulator with the same arguments.
		Files.write(new File(tools, "emulator").toPath(), ("#!/bin/bash\nhead -c 300000 /dev/zero | tr '\\0' x >&2\n"
				+ "exec \"$(dirname \"$0\")/emulator.stub\" \"$@\"\n").getBytes("UTF-8"));
		new File(tools, "emulator").setExecutable(true);
		// Success here shows that run -noblock returns despite that much error output.
		assertEquals("running success", mi("-execute", "avd", "-name", "a1", "-run", "-noblock").getString("results"));
		assertEquals("0", mi("-execute", "avd", "-name", "a1", "-stop").getString("code"));
	}

	@Test
	public void runBlockingStreamsOutputUntilTheEmulatorEnds() throws Exception {
		create("a1", "phone");
		// Without -noblock the call keeps running while the emulator does; status is polled up to
		// 30 times at 500 ms, fifteen seconds in all.
		Process run = EmuHome.start("-mi", "-execute", "avd", "-name", "a1", "-run");
		for (int i = 0; i < 30 && !status("a1").equals("running"); i++) {
			Thread.sleep(500);
		}
		assertEquals("0", mi("-execute", "avd", "-name", "a1", "-stop").getString("code"));
		// read returns only once the blocking run has ended, which the stop above brings about.
		String out = EmuHome.read(run.getInputStream()).trim();
		assertTrue(out.startsWith("Start command:"));
		assertTrue(out.contains("emulator stand-in, arguments: -avd a1 "));
		// The last line is the JSON the run prints when the emulator ends.
		assertEquals("Emulator exited!", new JSONObject(out.substring(out.lastIndexOf('\n') + 1)).getString("msg"));
	}

	@Test
	public void runRefusesUnknownAvdBadOptionsAndIviWithoutVin() throws Exception {
		assertEquals("1", mi("-execute", "avd", "-name", "nope", "-run", "-noblock").getString("code"));
		create("a1", "phone");
		// Port 9555 is refused with a message about the console port.
		assertTrue(mi("-execute", "avd", "-name", "a1", "-run", "-noblock", "-port", "9555").getString("msg")
				.startsWith("console port"));
		assertTrue(mi("-execute", "avd", "-name", "a1", "-run", "-noblock", "-sysdir", "nope").getString("msg")
				.startsWith("Invalid sysdir"));

		copyTarget("ivi");
		// c1 uses the built-in ivi device, now that its image has been copied.
		create("c1", "ivi");
		// With no VINString file in the home, the run is refused.
		assertTrue(mi("-execute", "avd", "-name", "c1", "-run", "-noblock").getString("msg")
				.startsWith("Missing VINString"));
		// The refused run left c1 stopped.
		assertEquals("stopped", status("c1"));
	}

	@Test
	public void deleteAvdRemovesIniAndFolder() throws Exception {
		create("a1", "phone");
		assertEquals("0", mi("-delete", "avd", "-name", "a1").getString("code"));
		assertFalse(new File(AVD_HOME, "a1.ini").exists());
		assertFalse(new File(AVD_HOME, "a1.avd").exists());
		// Deleting again finds nothing and is refused.
		assertEquals("1", mi("-delete", "avd", "-name", "a1").getString("code"));
	}
}
