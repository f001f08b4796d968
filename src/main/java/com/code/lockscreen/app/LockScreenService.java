/*
 * Foreground service that listens for screen on and off broadcasts and asks Utils to show the
 * custom lock screen each time the screen turns off. On the first screen-off it disables the
 * system lock screen and records that, so later screen-offs skip that step. onStartCommand returns
 * START_STICKY so the system may restart it after killing it. onDestroy unregisters the receiver
 * and tries to start the service again; only if that fails does it restore the system lock screen
 * and kill its own process.
 */
package com.code.lockscreen.app;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.code.common.MyLog;
import com.code.lockscreen.R;

public class LockScreenService extends Service {
	private static final String TAG = LockScreenService.class.getSimpleName();

	/**
	 * Tracked per service instance, so a new instance disables the system lock screen again on its
	 * first screen-off.
	 */
	boolean m_systemLockScreenDisabled;
	
	private BroadcastReceiver m_savedScreenActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MyLog.i(TAG, "action: " + action);
			if( Intent.ACTION_SCREEN_OFF.equals(action) ) {
				if( !m_systemLockScreenDisabled ) {
					MyLog.i(TAG, "disable sys lock");
					Utils.disableSystemLockScreen(context);
					m_systemLockScreenDisabled = true;
				}
				Utils.checkToDisplayLockScreen(context);
			}
			else if( Intent.ACTION_SCREEN_ON.equals(action) ) {
				
			}
		}
	};

    public LockScreenService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
		MyLog.i(TAG, "onCreate begin");
    	super.onCreate();
    	
		// Runs in the foreground with ongoing notification id 9999 before the receiver is
		// registered.
		startForeground();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(m_savedScreenActionReceiver, filter);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.i(TAG, "onStartCommand begin");
    	return START_STICKY;
    }

	private void startForeground() {
		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("正在运行")
				.setSmallIcon(R.drawable.icon)
                .setOngoing(true)
				.setContentIntent(null).build();
		startForeground(9999, notification);
	}
    
    @Override
    public void onDestroy() {
    	MyLog.i(TAG, "onDestroy begin");
        super.onDestroy();
        
        unregisterReceiver(m_savedScreenActionReceiver);

		// Re-enabling the system lock and killing the process happen only when no restart was
		// made.
		boolean started = Utils.checkToStartLockScreenService(this);
		if( !started ) {
	        if( m_systemLockScreenDisabled ) {
				MyLog.d(TAG, "enable sys lock");
	        	Utils.enableSystemLockScreen(getApplicationContext());
	        	m_systemLockScreenDisabled = false;
	        }

			android.os.Process.killProcess(android.os.Process.myPid());
		}
    }
}
