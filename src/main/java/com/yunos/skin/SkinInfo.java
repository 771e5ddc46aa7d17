/*
 * Describes one skin by name and resolves where it lives under the skin root from YunosLocation. A
 * name containing a size pair such as 720x1280 is taken as-is. Any other name is looked up as
 * <skin root>/<device type>/<name>/layout. Both constructors run this lookup, which fills the
 * path, the ready flag and the type, and may narrow mSkinRoot; the getters and getDetails only
 * read that state.
 */
package com.yunos.skin;

import com.yunos.emu.YunosConstant;
import com.yunos.emu.YunosLocation;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class SkinInfo {
	
	static Logger log = Logger.getLogger(SkinInfo.class);
	private String mSkinName;
	private String mSkinPath;
	private String mType;
	private File mSkinRoot;
	private Boolean mReady;
	private Boolean mTrueSkin;
	/**
	 * find() accepts the pair anywhere in the name, so "720x1280" and "a480x800b" both match.
	 */
	private static final Pattern pattern = Pattern.compile("([0-9]{2,})x([0-9]{2,})");// 创建Pattern对象
	private static final String LAYOUT_FILE = "layout";
	
	public SkinInfo(String name) {
		mSkinName = name;
		mSkinRoot = new File(YunosLocation.getSkinRoot());

		// A size-style name skips the disk lookup: the path stays the name, the skin counts as
		// ready and mType is left unset.
		Matcher matcher= pattern.matcher(mSkinName);
		if (matcher.find()) {
			mSkinPath = mSkinName;
			mReady = true;
			mTrueSkin = false;
			return;
		}
		
		mSkinPath = parseSkinPath(mSkinName);
		mTrueSkin = true;
	}
	/**
	 * Same flow as the one-argument form, but the lookup is confined to the given type directory
	 * instead of trying every device type.
	 */
	public SkinInfo(String name, String type) {
		mSkinName = name;
		mType = type;
		mSkinRoot = new File(YunosLocation.getSkinRoot());
		
		log.debug("create skin info name = " + name);
		try {
			Matcher matcher= pattern.matcher(name);
			if (matcher.find()) {
				log.debug("it's not a real skin path");
				mSkinPath = mSkinName;
				mReady = true;
				mTrueSkin = false;
				return;
			}
		}catch(Exception e) {
			log.error(e.getMessage());
		}
		
		mSkinPath = parseSkinPath(name, type);
		mTrueSkin = true;
	}
	
	public String getSkinName() {
		return mSkinName;
	}
	
	public String getSkinPath() {
		return mSkinPath;
	}
	
	public String getType() {
		return mType;
	}

	public Boolean checkValid() {
		return mReady;
	}
	
	public Boolean trueSkin() {
		return mTrueSkin;
	}

	public JSONObject getDetails() {
		JSONObject infos = new JSONObject();
		infos.put("name", mSkinName);
		infos.put("path", mSkinPath);
		infos.put("type", mType);
		if (mSkinRoot.exists()) {
		    infos.put("skinroot", mSkinRoot.toString());
		}

		return infos;
	}

	/*
	 * return skin real path
	 * */
	private String parseSkinPath(String name) {
		// Device types are tried in YunosConstant.DEVICES order, and the first holding
		// <type>/<name>/layout as a regular file wins; on a miss the bare name is returned with
		// mReady false and type "unknown".
		for (int i = 0; i < YunosConstant.DEVICES.length;i++) {
			File skinTypeRoot = new File(mSkinRoot, YunosConstant.DEVICES[i]);
			if (skinTypeRoot.exists() && skinTypeRoot.isDirectory()) {				
				File skinPath = new File(skinTypeRoot, name);
				log.debug(skinPath.toString());
				if (skinPath.exists() && skinPath.isDirectory()) {
					File layout = new File(skinPath, LAYOUT_FILE);
					if (layout.exists() && layout.isFile()) {
						mType = YunosConstant.DEVICES[i];
						mReady = true;
						// From here on mSkinRoot is the type directory, so getDetails reports that
						// directory rather than the general skin root.
						mSkinRoot = skinTypeRoot;
						return skinPath.toString();
					}
				}
			}
		}
		
		mReady = false;
		mType = "unknown";
		return name;	
	}
	
	private String parseSkinPath(String name, String type) {
		File skinTypeRoot = new File(mSkinRoot, type);
		log.debug("parser skin = " + skinTypeRoot.toString());
		if (skinTypeRoot.exists() && skinTypeRoot.isDirectory()) {				
			File skinPath = new File(skinTypeRoot, name);
			log.debug(skinPath.toString());
			if (skinPath.exists() && skinPath.isDirectory()) {
				File layout = new File(skinPath, LAYOUT_FILE);
				if (layout.exists() && layout.isFile()) {
					mReady = true;
					mSkinRoot = skinTypeRoot;
					return skinPath.toString();
				}
			}
		}
		
		// Unlike the one-argument lookup, a miss keeps the type the caller passed.
		mReady = false;
		return name;
	}
}
