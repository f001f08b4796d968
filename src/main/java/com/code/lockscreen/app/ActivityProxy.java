/*
 * Holds a single Activity reference in a public, mutable field.
 */
package com.code.lockscreen.app;

import android.app.Activity;

public class ActivityProxy {
	
	public Activity m_activity;

	public ActivityProxy(Activity activity) {
		this.m_activity = activity;
	}
	
}
