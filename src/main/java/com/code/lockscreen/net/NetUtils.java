/*
 * Reads the server base URL from the private "setting" preferences file, falling back to
 * DEFAULT_SERVER_URL when no "server_url" entry is stored.
 */
package com.code.lockscreen.net;

import android.content.Context;
import android.content.SharedPreferences;

public class NetUtils {
	
	public static final String DEFAULT_SERVER_URL = "http://203.0.113.10";
	
	/**
	 * The server's address, from the "server_url" setting, without a trailing slash.
	 */
	public static String getServerUrl(Context context) {
		SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		return sp.getString("server_url", DEFAULT_SERVER_URL);
	}
}
