/*
 * Checks the command-line tool's help text, version reporting, emulator-home lookup and
 * acceleration check against the printed text or JSON replies it gives. Tests write into the
 * shared HOME folder, and tearDown calls EmuHome.clean after every test.
 */
package com.yunos.emu;

import static com.yunos.emu.EmuHome.HOME;
import static com.yunos.emu.EmuHome.mi;
import static com.yunos.emu.EmuHome.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Help, version, emulator home and the acceleration check. */
public class MainTest {

	@After
	public void tearDown() throws Exception {
		EmuHome.clean();
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		String out = run("-h");
		assertTrue(out.startsWith("Usage:"));
		assertTrue(out.contains("-execute"));
	}

	@Test
	public void versionComesFromChangeLogElseBuiltIn() throws Exception {
		// No change log has been written yet in this test, so -v is expected to report 2.1.0.
		assertEquals("YunOS Emulator Manager: 2.1.0", run("-v").trim());

		FileWriter writer = new FileWriter(new File(HOME, YunosConstant.CHANGE_LOG));
		// The first line holding VERSION: is expected to win, even with its leading asterisk and
		// trailing space, so 3.4.5 is reported, not 9.9.9.
		writer.write("Changes\n* VERSION: 3.4.5 \nVERSION: 9.9.9\n");
		writer.close();
		assertEquals("YunOS Emulator Manager: 3.4.5", run("-v").trim());
		JSONObject res = mi("-v").getJSONObject("results");
		assertEquals("3.4.5", res.getString("version"));
		// emujarver stays 2.1.0 while version follows the change log.
		assertEquals("2.1.0", res.getString("emujarver"));
	}

	@Test
	public void getEmuHome() throws Exception {
		JSONObject res = mi("-get", "emu", "-name", "emuhome");
		assertEquals(HOME.getAbsolutePath(), res.getJSONObject("results").getString("emuhome"));
		// Any name other than emuhome is expected to fail with code 1.
		assertEquals("1", mi("-get", "emu", "-name", "other").getString("code"));
	}

	@Test
	public void checkAccelRunsTheCheckTool() throws Exception {
		JSONObject res = mi("-check", "accel");
		// Before the stubs are laid out, the check is expected to fail but still carry a msg.
		assertEquals("1", res.getString("code"));
		assertTrue(res.has("msg"));

		EmuHome.layOutStubs();
		res = mi("-check", "accel");
		// The expected code depends on the host: 0 only when /dev/kvm is both readable and
		// writable, so the test holds with or without KVM.
		boolean kvm = new File("/dev/kvm").canRead() && new File("/dev/kvm").canWrite();
		assertEquals(kvm ? "0" : "1", res.getString("code"));
		assertTrue(res.getString("msg").contains("KVM") || res.getString("msg").contains("kvm"));
	}
}
