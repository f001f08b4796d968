/*
 * Names a SharedPreferences file and one key stored inside it.
 */
package com.code.lockscreen.app;

public interface ConstsSpAdList {

	public static final String SP_NAME = "ad_list";
	
	public static final String KEY_LAST_REFRESH_MS = "last_refresh_ms";
	
}
