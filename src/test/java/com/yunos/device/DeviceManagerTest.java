/*
 * Drives the device commands end to end through EmuHome.mi, each call a separate run of Main, and
 * checks the JSON it prints and the user devices.xml under resources/device/. No stubs are laid
 * out here; the built-in list comes from the resource. After each test, clean removes resources/
 * and with it every user device, so each test starts with only the built-ins.
 */
package com.yunos.device;

import static com.yunos.emu.EmuHome.HOME;
import static com.yunos.emu.EmuHome.mi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yunos.emu.EmuHome;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Device definitions: built-in ones from the resource, user ones in resources/device/. */
public class DeviceManagerTest {

	@After
	public void tearDown() throws Exception {
		EmuHome.clean();
	}

	/**
	 * Returns the raw text of the user file, to check what was written.
	 */
	private static String userFile() throws Exception {
		return new String(Files.readAllBytes(new File(HOME, "resources/device/devices.xml").toPath()), "UTF-8");
	}

	@Test
	public void listDevicesOfAllOrOneType() throws Exception {
		JSONArray all = mi("-list", "device").getJSONArray("results");
		// There are four built-in devices, one of them of type phone; the type watch is refused
		// with code 1.
		assertEquals(4, all.length());
		JSONArray phones = mi("-list", "device", "-type", "phone").getJSONArray("results");
		assertEquals(1, phones.length());
		assertEquals("phone", phones.getJSONObject(0).getString("type"));
		assertEquals("1", mi("-list", "device", "-type", "watch").getString("code"));
	}

	@Test
	public void createGetUpdateDeleteUserDevice() throws Exception {
		// Width, height and landscape are set; density is left to be computed.
		assertEquals("0", mi("-create", "device", "-name", "my1", "-type", "phone", "-lcdwidth", "1080",
				"-lcdheight", "1920", "-landscape", "false").getString("code"));
		// Options are stored as element text.
		assertTrue(userFile().contains("<landscape>false</landscape>"));
		assertEquals(5, mi("-list", "device").getJSONArray("results").length());

		JSONObject details = mi("-get", "device", "-name", "my1").getJSONObject("results");
		assertEquals("1080", details.getString("x-dimension"));
		assertEquals("469", details.getString("pixel-density")); // 2203 px over 4.7 inch
		// The unset ramsize and skin take their defaults.
		assertEquals("1024", details.getString("ramsize"));
		assertEquals("noskin", details.getString("skin"));

		assertEquals("0", mi("-update", "device", "-name", "my1", "-ramsize", "2048", "-lcddensity", "480")
				.getString("code"));
		details = mi("-get", "device", "-name", "my1").getJSONObject("results");
		assertEquals("2048", details.getString("ramsize"));
		assertEquals("480", details.getString("pixel-density"));
		assertEquals("1080", details.getString("x-dimension"));
		// The update replaced ramsize and density and kept the rest, landscape included.
		assertTrue(userFile().contains("<landscape>false</landscape>"));

		assertEquals("0", mi("-delete", "device", "-name", "my1").getString("code"));
		// Once deleted, the device is unknown.
		assertEquals("1", mi("-get", "device", "-name", "my1").getString("code"));
	}

	@Test
	public void createRefusesExistingNameAndBadType() throws Exception {
		// phone is a built-in name, so it can't be reused.
		assertEquals("1", mi("-create", "device", "-name", "phone", "-type", "phone").getString("code"));
		assertEquals("0", mi("-create", "device", "-name", "my1", "-type", "tablet").getString("code"));
		assertEquals("1", mi("-create", "device", "-name", "my1", "-type", "tablet").getString("code"));
		// No type and an unknown type are both refused.
		assertEquals("1", mi("-create", "device", "-name", "my2").getString("code"));
		assertEquals("1", mi("-create", "device", "-name", "my2", "-type", "watch").getString("code"));
		// Splitting on "<device " gives one more piece than there are elements, so exactly one
		// user device was written.
		assertEquals(1, userFile().split("<device ").length - 1);
	}

	@Test
	public void createLeavesAnUnreadableDeviceFileAsItIs() throws Exception {
		File file = new File(HOME, "resources/device/devices.xml");
		file.getParentFile().mkdirs();
		// A cut-off file that cannot be parsed.
		Files.write(file.toPath(), "<devices><device id=\"my1\">".getBytes("UTF-8"));
		assertEquals("1", mi("-create", "device", "-name", "my2", "-type", "phone").getString("code"));
		// The failed create left the file byte for byte as it was.
		assertEquals("<devices><device id=\"my1\">", userFile());
	}

	@Test
	public void checkExistAndProtected() throws Exception {
		// A user device to set against the built-in phone.
		mi("-create", "device", "-name", "my1", "-type", "ivi");
		JSONObject res = mi("-check", "device", "-name", "phone", "-protected").getJSONObject("results");
		assertEquals("yes", res.getString("protected"));
		res = mi("-check", "device", "-name", "my1", "-protected").getJSONObject("results");
		assertEquals("no", res.getString("protected"));
		assertEquals("1", mi("-check", "device", "-name", "nope", "-protected").getString("code"));
		assertEquals("yes", mi("-check", "device", "-name", "my1", "-exist").getJSONObject("results").getString("exist"));
		assertEquals("no", mi("-check", "device", "-name", "nope", "-exist").getJSONObject("results").getString("exist"));
	}

	@Test
	public void builtInAndUnknownDevicesRefuseUpdateAndDelete() throws Exception {
		assertEquals("1", mi("-update", "device", "-name", "phone", "-ramsize", "2048").getString("code"));
		assertEquals("1", mi("-delete", "device", "-name", "phone").getString("code"));
		assertEquals("1", mi("-update", "device", "-name", "nope", "-ramsize", "2048").getString("code"));
		assertEquals("1", mi("-delete", "device", "-name", "nope").getString("code"));
		// The refused update left the built-in ramsize at 1024.
		assertEquals("1024", mi("-get", "device", "-name", "phone").getJSONObject("results").getString("ramsize"));
	}
}
