/*
 * Binds the settings page: init fills each row's title, hides empty summaries, shows the stored
 * state of the two switch rows from the private "setting" preferences, and registers itself as
 * click listener on all five rows. onClick dispatches on the clicked row's id. Switch rows flip
 * their stored boolean through _togglePrefEnable. The update row shows a loading indicator until
 * the update callback returns. The other rows open the system-lock dialog or the about screen.
 * init must run before any click, since onClick reads the owner activity and the update row stored
 * there.
 */
package com.code.lockscreen.extract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.code.common.MyLog;
import com.code.lockscreen.R;
import com.code.lockscreen.app.MyActivityManager;
import com.code.lockscreen.app.SavedData;
import com.code.lockscreen.app.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;

public class SettingPageCode implements View.OnClickListener
{
	private static final String TAG = SettingPageCode.class.getSimpleName();
	
	/**
	 * Set to the shared manager from SavedData in the constructor; it is protected and non-final,
	 * so it can be replaced before a click uses it to build the about intent or the system-lock
	 * dialog.
	 */
	protected MyActivityManager m_injectedActivityMgr;				// 注入
	
	protected ViewGroup m_layout;
	
	protected Activity m_ownerActivity;
	
	/**
	 * Kept so the asynchronous update callback can find this row's loading view after init has
	 * returned.
	 */
	protected ViewGroup m_checkUpdateVg;
	
	public SettingPageCode()
	{
		m_injectedActivityMgr = SavedData.s_activityManager;		// 默认值
	}
	
	
	public void init(Activity owner, ViewGroup vg)
	{
		m_ownerActivity = owner;
		
		m_layout = vg;
		
		Context ct;
		SharedPreferences sp;
		
		ct = owner.getApplicationContext();
		// onClick opens the same file by name, so both names must stay equal.
		sp = ct.getSharedPreferences("setting", Context.MODE_PRIVATE);
		
		View rrViewTmp;
		ViewGroup vgTmp;
		
		// 启用锁屏
		rrViewTmp = vg.findViewById(R.id.enabled);
		rrViewTmp.setOnClickListener(this);
		// Each row must be a ViewGroup holding title and summary children, plus a switcher for
		// switch rows, or this cast or the helper lookups fail.
		vgTmp = (ViewGroup)rrViewTmp;
		
		// Key "enabled" defaults to true here, and onClick toggles the same key with the same
		// default, so a fresh install shows the switch on and the first tap turns it off.
		_initPrefEnable(sp, "enabled", true, "启用锁屏", null, vgTmp);
		
		// 解锁音效
		rrViewTmp = vg.findViewById(R.id.unlock_sound);
		rrViewTmp.setOnClickListener(this);
		vgTmp = (ViewGroup)rrViewTmp;
		
		_initPrefEnable(sp, "lock_screen_sound", true, "解锁音效", null, vgTmp);
		
		// 检查更新
		rrViewTmp = vg.findViewById(R.id.update);
		vgTmp = (ViewGroup)rrViewTmp;
		m_checkUpdateVg = vgTmp;
		rrViewTmp.setOnClickListener(this);
		_initPrefDetail("检查更新", null, vgTmp);
		
		// 关闭系统锁屏
		rrViewTmp = vg.findViewById(R.id.close_system_lock);
		vgTmp = (ViewGroup)rrViewTmp;
		rrViewTmp.setOnClickListener(this);
		_initPrefDetail("关闭系统锁屏", null, vgTmp);
		
		// 关于
		rrViewTmp = vg.findViewById(R.id.about);
		vgTmp = (ViewGroup)rrViewTmp;
		rrViewTmp.setOnClickListener(this);
		_initPrefDetail("关于", null, vgTmp);
	}
	
	/**
	 * Shows the stored value rather than the checkbox's layout state; a null or empty summary
	 * hides the summary view and clears its text so a reused row shows nothing stale.
	 */
	static void _initPrefEnable(SharedPreferences sp, String key, boolean defVal
		, String title, String summary, ViewGroup vgPref)
	{
		// title
		View rrView;
		TextView tv;
		
		rrView = vgPref.findViewById(R.id.title);
		tv = (TextView)rrView;
		tv.setText(title);
		
		// summary
		rrView = vgPref.findViewById(R.id.summary);
		tv = (TextView)rrView;
		if (summary != null && summary.length() > 0)
		{
			rrView.setVisibility(View.VISIBLE);
			tv.setText(summary);
		}
		else
		{
			rrView.setVisibility(View.GONE);
			tv.setText("");
		}
		
		// switcher
		rrView = vgPref.findViewById(R.id.switcher);
		CheckBox cb = (CheckBox)rrView;

		boolean enabled = sp.getBoolean(key, defVal);
		cb.setChecked(enabled);
	}
	
	static boolean _togglePrefEnable(SharedPreferences sp, String key, boolean defVal
		, ViewGroup vgPref)
	{
		// switcher
		View rrView = vgPref.findViewById(R.id.switcher);
		CheckBox cb = (CheckBox)rrView;

		// The stored value, not the checkbox, is the source of truth: with nothing stored and
		// default true, enabled reads true, becomes false, and false is written.
		boolean enabled = sp.getBoolean(key, defVal);
		{
			enabled = !enabled;
		}

		// commit writes synchronously and reports success; the checkbox follows only a successful
		// write, while the inverted value is returned either way.
		boolean saved = sp.edit().putBoolean(key, enabled).commit();

		if (saved)
		{
			cb.setChecked(enabled);
		}
		return enabled;
	}
	
	static void _initPrefDetail(String title, String summary, ViewGroup vgPref)
	{
		View rrView;
		TextView tv;
		
		// title
		rrView = vgPref.findViewById(R.id.title);
		tv = (TextView)rrView;
		tv.setText(title);
		
		// summary
		rrView = vgPref.findViewById(R.id.summary);
		tv = (TextView)rrView;
		if (summary != null && summary.length() > 0)
		{
			rrView.setVisibility(View.VISIBLE);
			tv.setText(summary);
		}
		else
		{
			rrView.setVisibility(View.GONE);
			tv.setText("");
		}
	}
	
	@Override
	public void onClick(View v)
	{
		int viewID = v.getId();
		
		MyLog.d(TAG, "onClick: " + viewID);
		switch (viewID)
		{
		case R.id.enabled:
		{
			ViewGroup vgPref = (ViewGroup)v;
			
			Context ct = m_ownerActivity.getApplicationContext();
			
			SharedPreferences sp = ct.getSharedPreferences("setting", Context.MODE_PRIVATE);
			// The result is the new state: true starts the lock-screen service and records an on
			// event plus an enable event carrying "true", false records the mirror events and
			// stops the service.
			boolean enabled = _togglePrefEnable(sp, "enabled", true, vgPref);
			if (enabled)
			{
				MobclickAgent.onEventValue(ct, "lockscreen_on", null, 0);
				
				HashMap<String, String> m = new HashMap<String, String>();
				m.put("enable", "true");
				MobclickAgent.onEventValue(ct, "lockscreen_enable", m, 0);
				
				Utils.startLockScreenService(ct);
			}
			else
			{
				MobclickAgent.onEventValue(ct, "lockscreen_off", null, 0);
				
				HashMap<String, String> m = new HashMap<String, String>();
				m.put("enable", "false");
				MobclickAgent.onEventValue(ct, "lockscreen_enable", m, 0);
				
				Utils.stopLockScreenService(ct);
			}
		}
			break;
		case R.id.unlock_sound:
		{
			ViewGroup vgPref = (ViewGroup)v;
			
			Context ct = m_ownerActivity.getApplicationContext();
			
			SharedPreferences sp = ct.getSharedPreferences("setting", Context.MODE_PRIVATE);
			_togglePrefEnable(sp, "lock_screen_sound", true, vgPref);
		}
			break;
		case R.id.update:
		{
			View rrView;
			rrView = m_checkUpdateVg.findViewById(R.id.loading);
			// Stays visible until onUpdateReturned hides it.
			rrView.setVisibility(View.VISIBLE);
			Context ct = m_ownerActivity.getApplicationContext();
			UmengUpdateAgent.update(ct);
			
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
			{
				@Override
				public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
				{
					Context ct = m_ownerActivity.getApplicationContext();
					// Status values other than 1, 2 and 3 show no toast, but the loading view
					// below is still hidden.
					switch (updateStatus)
					{
					case 1:
						// has no update
						Toast.makeText(ct, "没有更新", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						// none wifi
						Toast.makeText(ct, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						// time out
						Toast.makeText(ct, "超时", Toast.LENGTH_SHORT).show();
						break;
					}
					
					View rrView = m_checkUpdateVg.findViewById(R.id.loading);
					rrView.setVisibility(View.GONE);
				}
			});
		}
			break;
		case R.id.close_system_lock:
		{
			Utils.showDialogDisableSysLock(m_ownerActivity, m_injectedActivityMgr);
		}
			break;
		case R.id.about:
		{
			Context ct = m_ownerActivity.getApplicationContext();
			
			// The target activity comes from the injected manager; the intent is started from the
			// owner activity, not the application context.
			Intent it = m_injectedActivityMgr.toActivityAboutIntent(ct);
			m_ownerActivity.startActivity(it);
		}
			break;
		}
	}
}
