/*
 * Checks how system-image targets under HOME's system-images/LEVEL/ABI/TYPE tree are listed with
 * their apilevel, abi, type and ready flag. Each test starts from the stub layout and may change
 * it in place before asking for the list.
 */
package com.yunos.target;

import static com.yunos.emu.EmuHome.HOME;
import static com.yunos.emu.EmuHome.mi;
import static org.junit.Assert.assertEquals;

import com.yunos.emu.EmuHome;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** System-image targets: folders holding build.prop under system-images/. */
public class TargetManagerTest {

	@Before
	public void setUp() throws Exception {
		EmuHome.layOutStubs();
	}

	@After
	public void tearDown() throws Exception {
		EmuHome.clean();
	}

	@Test
	public void listTargetsOfAllOrOneType() throws Exception {
		JSONArray all = mi("-list", "target").getJSONArray("results");
		assertEquals(1, all.length());
		JSONObject phone = all.getJSONObject(0);
		// The stub target lives at system-images/level-1/x86/phone, and these are the values
		// expected back from it.
		assertEquals("level-1", phone.getString("apilevel"));
		assertEquals("x86", phone.getString("abi"));
		assertEquals("phone", phone.getString("type"));
		assertEquals("1", phone.getString("ready"));
		// The stubs hold no tablet target, so this filtered list is empty.
		assertEquals(0, mi("-list", "target", "-type", "tablet").getJSONArray("results").length());
	}

	@Test
	public void targetWithoutImagesIsListedNotReady() throws Exception {
		// A new tablet folder with only a copied build.prop is enough to be listed, but with no
		// kernel file it is expected to be marked not ready with that error message.
		File tablet = new File(HOME, "system-images/level-1/x86/tablet");
		tablet.mkdirs();
		Files.copy(Paths.get("stubs/system-images/level-1/x86/phone/build.prop"), new File(tablet, "build.prop").toPath());
		JSONObject target = mi("-list", "target", "-type", "tablet").getJSONArray("results").getJSONObject(0);
		assertEquals("0", target.getString("ready"));
		assertEquals("Missing kernel file", target.getString("errormsg"));
	}

	@Test
	public void abiFromTheProjectNameWithoutArch() throws Exception {
		File prop = new File(HOME, "system-images/level-1/x86/phone/build.prop");
		String text = new String(Files.readAllBytes(prop.toPath()), "UTF-8");
		// Dropping the arch line and renaming the project leaves phone.emu.level1.x86 as the only
		// source of the abi, which is still expected to be x86.
		Files.write(prop.toPath(), text.replace("ro.yunos.target.arch=x86\n", "")
				.replace("project.name=stub_phone", "project.name=phone.emu.level1.x86").getBytes("UTF-8"));
		JSONArray all = mi("-list", "target").getJSONArray("results");
		assertEquals(1, all.length());
		assertEquals("x86", all.getJSONObject(0).getString("abi"));
	}
}
