/*
 * Closes the activity on a second back press within two seconds of the first, and shows a toast
 * after the first.
 */
package com.code.lockscreen.extract;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

public class BackKeyExitCode implements Runnable {
	static final private String TAG = BackKeyExitCode.class.getSimpleName();

	protected int m_backClickCount;
	protected Activity m_ownerRef;
	protected Handler m_handler;

	public BackKeyExitCode() {
	}

	public void init0(Activity ownerRef, Handler handler)
	{
		m_ownerRef = ownerRef;
		m_handler = handler;
	}

	/**
	 * Each call restarts a 2000 ms timer whose run resets the count, so presses at 0 s and 1.5 s
	 * finish the activity. init0 must run first.
	 */
	public void checkToExit()
	{
		m_handler.removeCallbacks(this);
		m_handler.postDelayed(this, 2000);
		if(m_backClickCount < 2)
		{
			m_backClickCount++;
			if(m_backClickCount >= 2)
			{
				m_ownerRef.finish();
				return;
			}
			Toast.makeText(m_ownerRef.getApplicationContext(), "再按一次返回键退出!",
					Toast.LENGTH_SHORT).show();
			return;
		}
	}
	@Override
	public void run()
	{
		m_backClickCount = 0;
	}
}
