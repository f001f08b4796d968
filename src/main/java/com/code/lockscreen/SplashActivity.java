/*
 * Splash screen that waits three seconds on the shared application handler, then finishes and
 * opens the main screen through an intent from the shared activity manager. Pressing back during
 * the wait, or the activity being destroyed, removes the pending callback so the main screen is
 * never opened.
 */
package com.code.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.code.lockscreen.app.SavedData;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends Activity
        implements Runnable
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        SavedData.s_activityManager.mainOnCreate(this);
        
        this.setContentView(R.layout.activity_splash);
        
        this._init3Setup1();
    }
    
    private void _init3Setup1()
    {
        // The activity itself is the Runnable, so removeCallbacks(this) elsewhere cancels exactly
        // this post.
        SavedData.s_appHandler.postDelayed(this, 3 * 1000);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // A splash destroyed while waiting (recreated, say) must not open the main screen later.
        SavedData.s_appHandler.removeCallbacks(this);
        SavedData.s_activityManager.mainOnDestroy(this);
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
    // this is not the back exit, back exit is registered later
    public boolean onKeyDown(int keyCode, KeyEvent evt)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // The callback is removed on key down and the event is still passed on, so the
                // default back handling then closes the splash.
                SavedData.s_appHandler.removeCallbacks(this);
                break;
            default:
                break;
        }
        
        return super.onKeyDown(keyCode, evt);
    }
    
    @Override
    public void run()
    {
        this.finish();
        
        // The intent is built from the application context because this activity has already been
        // asked to finish.
        Context appCtx = this.getApplicationContext();
        Intent it = SavedData.s_activityManager.toActivityMainIntent(appCtx);
        startActivity(it);
    }
}
