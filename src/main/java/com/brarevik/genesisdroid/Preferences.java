package com.brarevik.genesisdroid;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The folders that the settings store, with their defaults.
 */
public class Preferences {

	/**
	 * The stored "prefRootDir", else the SegaGame folder on external storage, where
	 * SettingsActivity also looks for gg.rom.
	 */
	public static String getRootDir(Context context) {
		// The default is worked out on every call and is never written here. A stored value only
		// comes from the settings.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefRootDir",
				Environment.getExternalStorageDirectory() + "/SegaGame");
	}

	/**
	 * The stored "prefRomDir", else the root folder.
	 */
	public static String getRomDir(Context context) {
		// Without its own setting the ROM folder follows the root folder, including a root chosen
		// later.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefRomDir",
				getRootDir(context));
	}
}
