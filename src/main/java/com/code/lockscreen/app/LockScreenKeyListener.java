/*
 * Key listener that consumes every key event on its view and does nothing else with them.
 */
package com.code.lockscreen.app;

import android.view.KeyEvent;
import android.view.View;

public class LockScreenKeyListener implements View.OnKeyListener {
    private static final String TAG = LockScreenKeyListener.class.getSimpleName();
	
    public LockScreenKeyListener() {
	}
    
    
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		return true;
	}
}
