/*
 * Keeps an in-memory list of installed skins and answers list and lookup queries from it, as JSON
 * responses or as SkinInfo objects. The list is built once in the constructor by scanning each
 * device-type directory under the skin root. Nothing else in the class changes it afterwards, so
 * skins added on disk later appear only in a new SkinManager.
 */
package com.yunos.skin;

import com.yunos.emu.Utils;
import com.yunos.emu.YunosConstant;
import com.yunos.emu.YunosLocation;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkinManager {	
	static Logger log = Logger.getLogger(SkinManager.class);
	
	private final ArrayList<SkinInfo> mSkinList = new ArrayList<SkinInfo>();

	public SkinManager() {
	    buildSkinList(mSkinList);		
	}

	public JSONObject listSkin(String type) {
		log.debug("list skin type = " + type);
		JSONObject res = new JSONObject();
		JSONArray infos = new JSONArray();

		boolean checkType = false;

		// Any value other than "all" is a device type to filter on; i keeps the array indices
		// dense, so skipped entries leave no gaps.
		if (!type.equals("all")) {
			checkType = true;
		}
		int i = 0;
		for (SkinInfo info : mSkinList) {
			log.debug(info.getDetails());
			if (!info.checkValid()) {
				log.debug("invalid skin = " + info.getSkinName());
				continue;
			}
			if (checkType) {
				if (type.equals(info.getType())) {
				    infos.put(i, info.getDetails());
				    i ++;
				}
			}else {
					infos.put(i, info.getDetails());
					i ++;
			}
		}

		res = Utils.buildResponse("0", infos);

		return res;
	}

	/**
	 * Both name and type must match; a miss returns code "1" with a message instead of results.
	 */
	public JSONObject getSkin(String name,String type){
		for (SkinInfo skinInfo : mSkinList) {
			if (skinInfo.checkValid()) {
				if (name.equals(skinInfo.getSkinName()) && type.equals(skinInfo.getType())) {
					log.debug("get target skin name = " + name + "type = " + type);
					return Utils.buildResponse("0", skinInfo.getDetails());
				}
			}		
		}
		
		return Utils.buildResponse("1", "Not find skin " + name + "of type " + type);	
	}
	
	/**
	 * Same search as getSkin but returns the SkinInfo itself, or null when nothing matches.
	 */
	public SkinInfo getSkinInfo(String name,String type){
		for (SkinInfo skinInfo : mSkinList) {
			if (skinInfo.checkValid()) {
				if (name.equals(skinInfo.getSkinName()) && type.equals(skinInfo.getType())) {
					log.debug("get target skin name = " + name + "type = " + type);
					return skinInfo;
				}
			}		
		}
		
		return null;	
	}

	private void buildSkinList(ArrayList<SkinInfo> skinlist){
		File skinRoot = new File(YunosLocation.getSkinRoot());
		
		for (int i = 0; i < YunosConstant.DEVICES.length; i ++) {
			String type = YunosConstant.DEVICES[i];
			File skinTypeRoot = new File(skinRoot, type);
			if (skinTypeRoot.exists() && skinTypeRoot.isDirectory()) {
				log.debug("find skinroot " + skinTypeRoot.toString());
				String[] children = skinTypeRoot.list();
				// list() returns null when the directory cannot be read, so that type adds
				// nothing.
				if (null != children) {
					for (String name : children) {
						log.debug("find skin name = " + name + " type = " + type);
						// Every child entry is tried, plain files included; only those passing
						// SkinInfo's layout check, or whose name holds a size pair, are kept.
						SkinInfo skinInfo = new SkinInfo(name, type);
						if (skinInfo.checkValid()) {
							log.debug("find skin = " + name);
							skinlist.add(skinInfo);
						}
					}
				}
			}
		}
	}
}
