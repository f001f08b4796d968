/*
 * Hosts the lock screen: creation builds a LockScreen around an ActivityProxy, publishes it as the
 * shared instance and displays it. Destruction first clears the proxy's activity reference, then
 * asks the shared LockScreen to run unlockStep2. A touch that reaches the activity itself is
 * treated as the lock screen having failed to appear, so it shows a warning and finishes.
 */
package com.code.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.code.common.MyLog;
import com.code.lockscreen.app.ActivityProxy;
import com.code.lockscreen.app.LockScreen;
import com.umeng.analytics.MobclickAgent;

public class LockScreenActivity extends Activity
{
    private final static String TAG = LockScreenActivity.class.getSimpleName();
    
    /**
     * The proxy is created with the field, before onCreate, and is the only route from LockScreen
     * back to this activity.
     */
    protected ActivityProxy m_activityProxy = new ActivityProxy(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        MyLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        LockScreen lockScreen = new LockScreen(m_activityProxy);
        LockScreen.setupInstance(lockScreen);
        lockScreen.displayLockScreen();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        MyLog.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onDestroy()
    {
        // Cleared before the rest of teardown so LockScreen work during unlockStep2 no longer
        // reaches a destroyed activity through the proxy.
        m_activityProxy.m_activity = null;
        super.onDestroy();
        
        LockScreen.sharedInstanceOrNull().unlockStep2();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getAction();
        
        switch (action)
        {
            // Only the first finger down acts; the toast uses the application context so it can
            // outlive this finishing activity.
            case MotionEvent.ACTION_DOWN:
                Toast.makeText(getApplicationContext(), "锁屏未能正常显示, 请检查是否开启悬浮窗权限!", Toast.LENGTH_LONG).show();
                MyLog.d(TAG, "onTouchEvent");
                finish();
                break;
            
            default:
                break;
        }
        
        return super.onTouchEvent(event);
    }
}
