/*
 * Switches an activity's window into or out of a fullscreen video mode when the web chrome client
 * reports a change. Entering sets the fullscreen and keep-screen-on window flags, dims the system
 * bars on API 14 and up, and forces landscape; leaving undoes each of these and forces portrait.
 * The activity passed to the constructor is held for the life of this callback and used on every
 * toggle.
 */
package com.code.common.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import name.cpr.VideoEnabledWebChromeClient;

public class MyToggleFullScreen implements VideoEnabledWebChromeClient.ToggledFullscreenCallback
{
    protected Activity  m_activity;
    
    public MyToggleFullScreen(Activity activity)
    {
        m_activity = activity;
    }
    
    @Override
    public void toggledFullscreen(boolean fullscreen)
    {
        if (fullscreen)
        {
            // The flags are changed on the window's current attributes, so other flags already set
            // survive; setAttributes must follow for the change to take effect.
            WindowManager.LayoutParams attrs = m_activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            m_activity.getWindow().setAttributes(attrs);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                m_activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            // Orientation is forced, not restored, so leaving fullscreen always ends in portrait
            // whatever the orientation was before.
            m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            WindowManager.LayoutParams attrs = m_activity.getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            m_activity.getWindow().setAttributes(attrs);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                m_activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
