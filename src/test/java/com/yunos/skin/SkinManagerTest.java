/*
 * Checks how skins under HOME's resources/skin tree are listed and looked up. The assertions show
 * that a folder counts as a skin only when it holds a layout file, and that a lookup needs both
 * name and type.
 */
package com.yunos.skin;

import static com.yunos.emu.EmuHome.HOME;
import static com.yunos.emu.EmuHome.mi;
import static org.junit.Assert.assertEquals;

import com.yunos.emu.EmuHome;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Skins: resources/skin/TYPE/NAME/ holding a file named layout. */
public class SkinManagerTest {

	@Before
	public void setUp() throws Exception {
		EmuHome.layOutStubs();
		// nolayout has no layout file, so no listing may show it.
		new File(HOME, "resources/skin/tablet/nolayout").mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		EmuHome.clean();
	}

	@Test
	public void listSkinsWithLayoutOfAllOrOneType() throws Exception {
		JSONArray all = mi("-list", "skin").getJSONArray("results");
		// Only phone counts, so the tablet listing below is empty.
		assertEquals(1, all.length());
		assertEquals("phone", all.getJSONObject(0).getString("name"));
		assertEquals(1, mi("-list", "skin", "-type", "phone").getJSONArray("results").length());
		assertEquals(0, mi("-list", "skin", "-type", "tablet").getJSONArray("results").length());
	}

	@Test
	public void getSkinByNameAndType() throws Exception {
		JSONObject skin = mi("-get", "skin", "-name", "phone", "-type", "phone").getJSONObject("results");
		assertEquals(new File(HOME, "resources/skin/phone/phone").toString(), skin.getString("path"));
		assertEquals("1", mi("-get", "skin", "-name", "phone", "-type", "tablet").getString("code"));
		// Leaving out -type fails with code 1, even though a phone skin exists.
		assertEquals("1", mi("-get", "skin", "-name", "phone").getString("code"));
	}
}
