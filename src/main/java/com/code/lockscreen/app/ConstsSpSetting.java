/*
 * Names the settings SharedPreferences file, the keys stored in it, and the values the lock style
 * key can hold.
 */
package com.code.lockscreen.app;

public interface ConstsSpSetting {

	String SP_NAME = "setting";
	
	String KEY_ENABLED = "enabled";
	String KEY_BLOCK_STATUS_BAR = "block_status_bar";
	String KEY_SHOW_STATUS_BAR = "show_status_bar";
	String KEY_SPECIAL_UNLOCK = "special_unlock";
	String KEY_AUTO_BOOT = "auto_boot";
	String KEY_NOTI_PANEL = "noti_panel";
	String KEY_LOCK_SCREEN_SOUND = "lock_screen_sound";
	String KEY_RES_TYPE = "res_type";
	String KEY_DIR_NAME = "dir_name";
	/**
	 * Its string differs from ConstsSpVer.KEY_FIRST_LAUNCH, and the two keys live in different
	 * preferences files.
	 */
	String KEY_FIRST_LAUNCH = "first_launch";
	
	/**
	 * Holds one of the LOCK_STYLE_ values below; only a default and one alternative are defined.
	 */
	String KEY_LOCK_STYLE = "lock_style";
		
	// --------------------------------------------------------------------------------------------
	
	public static final int LOCK_STYLE_DEFAULT = 0;
	public static final int LOCK_STYLE_1 = 1;
	
}
