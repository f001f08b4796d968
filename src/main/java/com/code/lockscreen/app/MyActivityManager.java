/*
 * Counts the activities that call mainOnCreate, and exits the process once the last one is
 * destroyed for any reason other than a configuration change. It also builds explicit intents for
 * the main, app, about and dialog screens.
 */
package com.code.lockscreen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.code.lockscreen.AboutActivity;
import com.code.lockscreen.AppActivity;
import com.code.lockscreen.DialogActivity;
import com.code.lockscreen.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class MyActivityManager {
	/**
	 * Being an ArrayList, it keeps duplicates, so an activity added twice needs two mainOnDestroy
	 * calls.
	 */
	private ArrayList<Activity> m_activitysToFinishWhenExit = new ArrayList<Activity>();
	
	public void mainOnCreate(Activity act) {
		m_activitysToFinishWhenExit.add(act);
	}
	public void mainOnDestroy(Activity act) {
		m_activitysToFinishWhenExit.remove(act);
		// A screen destroyed for a configuration change (a rotation) comes straight back.
		if( m_activitysToFinishWhenExit.size() <= 0 && !act.isChangingConfigurations() ) {
			System.exit(0);
		}
	}
	/**
	 * Returns the live list itself, so changes made by callers change what is tracked.
	 */
	public List<Activity> getActivitysToFinishWhenExit() {
		return m_activitysToFinishWhenExit;
	}
	
	public Intent toActivityMainIntent(Context context) {
		Intent it = new Intent(context, MainActivity.class);
		return it;
	}
	
	public Intent toActivityAppIntent(Context context) {
		Intent it = new Intent(context, AppActivity.class);
		return it;
	}
	
	public Intent toActivityAboutIntent(Context context) {
		Intent it = new Intent(context, AboutActivity.class);
		return it;
	}

	public Intent toActivityDialogIntent(Context context) {
		Intent it = new Intent(context, DialogActivity.class);
		return it;
	}
}
