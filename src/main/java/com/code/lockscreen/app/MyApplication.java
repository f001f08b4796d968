/*
 * Runs once per process, before any activity or service starts. It fills the SavedData statics
 * (app context, a main-thread Handler, and the activity, HTTP and download managers), then gives
 * MyLog the context.
 */
package com.code.lockscreen.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.code.common.HttpUtil;
import com.code.common.MyLog;

/**
 * Fills the SavedData statics that every screen, service and page code reads.
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		Context appCtx = this.getApplicationContext();
		SavedData.initInstance();
		SavedData.s_appContext = appCtx;
		// Bound to the main looper, so work posted to it from any thread runs on the UI thread.
		SavedData.s_appHandler = new Handler(Looper.getMainLooper());
		SavedData.s_activityManager = new MyActivityManager();
		SavedData.s_httpUtilImpl = new HttpUtil();
		SavedData.s_fileDownManager = new FileDownManager();
		
		MyLog.setAppContext(appCtx);
	}
}
