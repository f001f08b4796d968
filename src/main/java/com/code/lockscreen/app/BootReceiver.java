/*
 * On any broadcast, asks Utils whether the lock-screen service should start, and only then whether
 * to show the lock screen.
 */
package com.code.lockscreen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean lockScreenEn = Utils.checkToStartLockScreenService(context);
		if (lockScreenEn) {
			Utils.checkToDisplayLockScreen(context);
		}
	}
}
