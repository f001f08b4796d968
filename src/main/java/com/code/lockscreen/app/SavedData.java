/*
 * Holds process-wide static references that other classes read and write directly. initInstance
 * replaces the singleton object on every call but leaves the static fields untouched.
 */
package com.code.lockscreen.app;

import android.content.Context;
import android.os.Handler;

import com.code.common.HttpUtil;

public class SavedData {
	private static SavedData s_instance;
	
	public static SavedData initInstance() {
		s_instance = new SavedData();
		
		return s_instance;
	}
	
	public static SavedData sharedInstanceOrNull() {
		return s_instance;
	}

    public static HttpUtil s_httpUtilImpl;
    public static MyActivityManager s_activityManager;
    public static Context s_appContext;
    public static Handler s_appHandler;
    public static FileDownManager s_fileDownManager;
}
