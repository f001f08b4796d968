/*
 * Shows a custom lock screen as a floating window over other apps and later removes it in two
 * stages. displayLockScreen picks a layout and background from the saved lock style and theme,
 * then wires the sliding ad panel, the unlock area and the clock. It then registers a time-change
 * receiver and a call-state listener and plays a lock sound. Every unlock route (the unlock
 * control, the ad panel, a two-second volume-up hold, an incoming call or the show-apps event)
 * goes through unlockStep1, which releases listeners, finishes the proxied activity and plays the
 * unlock sound. unlockStep2 removes the window and clears the shared instance that setupInstance
 * stored.
 */
package com.code.lockscreen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.code.common.MyLog;
import com.code.lockscreen.R;
import com.code.lockscreen.extract.AdPanelCode;
import com.code.lockscreen.extract.UnlockCode;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.Calendar;

public class LockScreen implements View.OnKeyListener, View.OnClickListener {
    private static final String TAG = LockScreen.class.getSimpleName();
	
	/**
	 * Process-wide slot read by sharedInstanceOrNull; only setupInstance fills it, and unlockStep2
	 * empties it.
	 */
	private static LockScreen s_savedInstance;
	
	/**
	 * Its activity is finished on unlock, and the reference is then dropped so a later unlock does
	 * not finish it again.
	 */
	protected ActivityProxy m_activityProxyRef;
	protected Context m_injectedContext;
	protected Handler m_injectedHandler;

	/**
	 * Non-null from displayLockScreen until unlockStep2, so it marks a window as shown and keeps
	 * checkToDisplayLockScreen from stacking a second one, even after unlockStep1.
	 */
	protected View m_savedLockScreenView;
	/**
	 * True between volume-up down and up, so the repeated down events of a held key post only one
	 * task.
	 */
	protected boolean m_keyHaveDown;
	protected TextView m_timeView;
	protected TextView m_dateView;
	protected DateTimeChangeReceiver m_savedDateTimeChangeReceiver;
	protected MyPhoneStateListener m_savedIncomingCallListener;
	protected SlidingUpPanelLayout m_slideLayout;
	protected View m_openPanelView;
	/**
	 * Kept so that key-up can cancel the pending two-second task before it runs.
	 */
	protected QuickUnlockTask m_savedQuickUnlockTask;
	protected AdPanelCode m_adPanelCode;

	public static LockScreen sharedInstanceOrNull() {
		return s_savedInstance;
	}
	public static void setupInstance(LockScreen instance) {
		s_savedInstance = instance;
	}

    /**
     * Context and handler come from SavedData's statics at construction, so those must be filled
     * before any LockScreen is built.
     */
    public LockScreen(ActivityProxy activityRef) {
		m_activityProxyRef = activityRef;
		m_injectedContext = SavedData.s_appContext;
		m_injectedHandler = SavedData.s_appHandler;
	}
	
	public void checkToDisplayLockScreen() {
		if( m_savedLockScreenView == null ) {
			displayLockScreen();
		}
	}
	
	public void displayLockScreen() {
		MyLog.d(TAG, "_displayLockScreen");
		
		View lockScreenView;
		
		SharedPreferences sp = m_injectedContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// LOCK_STYLE_1 uses view_lockscreen1 with a single background; every other value uses the
		// default layout, which has a background plus a decoration image.
		int lockStyle = sp.getInt("lock_style", ConstsSpSetting.LOCK_STYLE_DEFAULT);
		switch( lockStyle ) {
		case ConstsSpSetting.LOCK_STYLE_1:
			lockScreenView = LayoutInflater.from(m_injectedContext).inflate(R.layout.view_lockscreen1, null);
			View bgChild = lockScreenView.findViewById(R.id.lockscreen_bg);
			ImageView bgView = (ImageView)bgChild;

			int resType = sp.getInt("res_type", Consts.RES_TYPE_DEFAULT);
			String dirName = sp.getString("dir_name", "");
			// Only RES_TYPE_ASSETS loads a theme image from themes/<dir_name>/; other types keep
			// the image the layout already sets. A null bitmap falls back to the bundled drawable
			// and a short toast says the default is used.
			switch( resType ) {
			case Consts.RES_TYPE_ASSETS:
				Bitmap bgBmp = Utils.loadAssetsImg(m_injectedContext, "themes/" + dirName + "/lockscreen_bg.jpg");
				if( bgBmp != null ) {
					bgView.setImageBitmap(bgBmp);
				}
				else {
					bgView.setImageResource(R.drawable.lockscreen_bg);
					Toast.makeText(m_injectedContext, "锁屏资源加载失败, 将使用默认锁屏", Toast.LENGTH_SHORT).show();
				}
				break;
			default:		// include 0
				break;
			}
			break;
		default:
			lockScreenView = LayoutInflater.from(m_injectedContext).inflate(R.layout.view_lockscreen, null);
			View childView = lockScreenView.findViewById(R.id.lockscreen_bg);
			bgView = (ImageView)childView;
			childView = lockScreenView.findViewById(R.id.deco_img);
			ImageView decoView = (ImageView)childView;

			resType = sp.getInt("res_type", Consts.RES_TYPE_DEFAULT);
			dirName = sp.getString("dir_name", "");
			switch( resType ) {
			case Consts.RES_TYPE_ASSETS:
				Bitmap bgBmp = Utils.loadAssetsImg(m_injectedContext, "themes/" + dirName + "/lockscreen_bg2.jpg");
				Bitmap decoBmp = Utils.loadAssetsImg(m_injectedContext, "themes/" + dirName + "/deco_img.png");
				// Both images must load; if either fails, both fall back to bundled drawables so
				// theme and default images are never mixed.
				if( bgBmp != null && decoBmp != null ) {
					bgView.setImageBitmap(bgBmp);
					decoView.setImageBitmap(decoBmp);
				}
				else {
					bgView.setImageResource(R.drawable.lockscreen_bg2);
					decoView.setImageResource(R.drawable.deco_img);
					Toast.makeText(m_injectedContext, "锁屏资源加载失败, 将使用默认锁屏", Toast.LENGTH_SHORT).show();
				}
				break;
			case Consts.RES_TYPE_DEFAULT:
				bgView.setImageResource(R.drawable.lockscreen_bg2);
				decoView.setImageResource(R.drawable.deco_img);
				break;
			default:
				break;
			}
			break;
		}
		// Saved before the window is added so that checkToDisplayLockScreen already sees a shown
		// screen.
		m_savedLockScreenView = lockScreenView;
		Utils.createLockScreenFloatWindow(m_injectedContext, lockScreenView);

		lockScreenView.setOnKeyListener(this);

		String value = OnlineConfigAgent.getInstance().getConfigParams(m_injectedContext, "lockad_disable_360");
		// Only the exact string "1" disables the ad panel; any other value, including null, leaves
		// it on.
		boolean adPanelDisable = "1".equals(value) ? true : false;
		
		View childView = lockScreenView.findViewById(R.id.layout_sliding);
		SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout)childView;
		m_slideLayout = slideLayout;
		if( adPanelDisable ) {
			slideLayout.setEnabled(false);
		}
		slideLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			// 0 means this is the first slide since the panel was last collapsed or hidden.
			// onPanelSlide fires many times per drag, so the event and onPanelShow run once per
			// opening.
			int m_flag;
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				switch( m_flag ) {
				case 0:
					MobclickAgent.onEventValue(m_injectedContext, "slide_up", null, 0);
					m_adPanelCode.onPanelShow();
					++m_flag;
					break;
				}
			} 

			@Override
			public void onPanelExpanded(View panel) {
				// Relies on m_openPanelView, which is set further down in displayLockScreen,
				// before any slide can happen.
				m_openPanelView.setEnabled(false);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				m_flag = 0;
				m_openPanelView.setEnabled(true);
			} 

			@Override
			public void onPanelAnchored(View panel) {
			}
			
			@Override
			public void onPanelHidden(View panel) {
				m_flag = 0;
				m_openPanelView.setEnabled(true);
			}
		});
		
		AssetManager assetMgr = m_injectedContext.getAssets();
		childView = lockScreenView.findViewById(R.id.time);
		// The asset font is applied to the time view only; the date keeps the layout's font.
		Typeface tf = Typeface.createFromAsset(assetMgr, "fonts/Time.otf");
		m_timeView = (TextView)childView;
		m_timeView.setTypeface(tf);

		childView = lockScreenView.findViewById(R.id.date);
		m_dateView = (TextView)childView;
		
		childView = lockScreenView.findViewById(R.id.layout_unlock);
		ViewGroup contentViewGroup = (ViewGroup)childView;
		UnlockCode unlockCode = new UnlockCode();
		unlockCode.init(contentViewGroup);
		unlockCode.setInterface(m_unlockCodeInterface);

        childView = lockScreenView.findViewById(R.id.open_ad_panel);
		if( adPanelDisable ) {
			childView.setVisibility(View.INVISIBLE);
		}
		m_openPanelView = childView;


		childView = lockScreenView.findViewById(R.id.ad_panel_layout);
		ViewGroup adPanelGroup = (ViewGroup)childView;
		AdPanelCode adPanelCode = new AdPanelCode();
		m_adPanelCode = adPanelCode;
		// The panel gets the sliding layout to drive it; its unlock callback arrives through
		// m_adPanelCodeInterface.
		adPanelCode.init(m_slideLayout, adPanelGroup);
		adPanelCode.setInterface(m_adPanelCodeInterface);


        // Fills the clock once now; the receiver keeps it current afterwards.
        _updateTimeView();
        _regDateTimeChangeReceiver();
        _regIncomingCallReceiver();
        
        _checkToPlayLockSound();
	}

    void _checkToPlayLockSound() {
        SharedPreferences settingSp = m_injectedContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Defaults to true, so the sound plays unless the user turned it off.
        boolean soundEnabled = settingSp.getBoolean("lock_screen_sound", true);
        if( soundEnabled ) {
        	_playLockSound();
        }
    }
    void _playLockSound() {
        // A new player is made on each call and released once, on completion or on error;
        // returning true from onError stops a completion callback from releasing it a second time.
        MediaPlayer mp = MediaPlayer.create(m_injectedContext, R.raw.lock3);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean errHandled = true;
				mp.release();
				return errHandled;
			}
		});
        mp.start();
    }
    
	public void unlockStep1() {
		MyLog.d(TAG, "unlock");
		// A second unlock before the view is gone (a volume-up hold still pending, say) finds
		// everything let go already.
		if( m_savedDateTimeChangeReceiver == null ) {
			return;
		}

		// Unregistering before the views are nulled keeps a late tick or call event from reaching
		// _updateTimeView with no views.
		_unregDateTimeChangeReceiver();
		_unregIncomingCallReceiver();
		
		if( m_activityProxyRef.m_activity != null ) {
			m_activityProxyRef.m_activity.finish();
			m_activityProxyRef = null;
		}

		m_timeView = null;
		m_dateView = null;
		m_slideLayout = null;
		m_openPanelView = null;
		
		m_adPanelCode.onOwnerDestory();
		
		m_savedLockScreenView.setOnClickListener(null);
		_checkToPlayUnlockSound();
	}

    void _checkToPlayUnlockSound() {
        SharedPreferences settingSp = m_injectedContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean soundEnabled = settingSp.getBoolean("lock_screen_sound", true);
        if( soundEnabled ) {
        	_playUnlockSound();
        }
    }
    void _playUnlockSound() {
        MediaPlayer mp = MediaPlayer.create(m_injectedContext, R.raw.unlock3);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean errHandled = true;
				mp.release();
				return errHandled;
			}
		});
        mp.start();
    }
	
	/**
	 * Removes the window and clears both the saved view and the static slot. After this,
	 * checkToDisplayLockScreen would show a new screen. It releases no receivers or listeners;
	 * only unlockStep1 does that.
	 */
	public void unlockStep2() {
		WindowManager wm = (WindowManager)m_injectedContext.getSystemService(Context.WINDOW_SERVICE);
		wm.removeView(m_savedLockScreenView);
		
		m_savedLockScreenView = null;
		s_savedInstance = null;
	}
	
	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		MyLog.d(TAG, "viewID: " + viewID);
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		int act = keyEvent.getAction();
		switch( act ) {
		case KeyEvent.ACTION_DOWN:
			switch( keyCode ) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				// holding volume up for 2 seconds unlocks
				if( !m_keyHaveDown ) {
					MyLog.d(TAG, "vol up down");
					m_keyHaveDown = true;
					m_savedQuickUnlockTask = new QuickUnlockTask();
					// Example: down at 0 ms posts the task for 2000 ms. Up at 1500 ms cancels it,
					// while a hold past 2000 ms runs unlockStep1.
					m_injectedHandler.postDelayed(m_savedQuickUnlockTask, 2000);
				}
				return true;
			default:
				return true;
			}

		case KeyEvent.ACTION_UP:
			switch( keyCode ) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				MyLog.d(TAG, "vol up up");
				m_keyHaveDown = false;
				// Null once the task has run, because run clears the field, so there is nothing
				// left to cancel.
				if( m_savedQuickUnlockTask != null ) {
					m_injectedHandler.removeCallbacks(m_savedQuickUnlockTask);
					m_savedQuickUnlockTask = null;
				}
				return true;
			default:
				return true;
			}

		default:
			break;
		}
		
		return true;
	}

	
	void _regDateTimeChangeReceiver() {
		// Kept so the same object can be unregistered; it also serves as the "still locked" marker
		// checked by unlockStep1.
		m_savedDateTimeChangeReceiver = new DateTimeChangeReceiver();
        IntentFilter filter = new IntentFilter();
    	// TIME_TICK arrives each minute to advance HH:mm; the other actions cover manual clock,
    	// zone and date changes.
    	filter.addAction(Intent.ACTION_TIME_TICK);
    	filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    	filter.addAction(Intent.ACTION_TIME_CHANGED);
    	filter.addAction(Intent.ACTION_DATE_CHANGED);
		m_injectedContext.registerReceiver(m_savedDateTimeChangeReceiver, filter);
	}
	void _unregDateTimeChangeReceiver() {
		MyLog.d(TAG, "date time change receiver: " + (m_savedDateTimeChangeReceiver == null ? "null" : "not null"));
		m_injectedContext.unregisterReceiver(m_savedDateTimeChangeReceiver);
		m_savedDateTimeChangeReceiver = null;
	}
	void _regIncomingCallReceiver() {
		m_savedIncomingCallListener = new MyPhoneStateListener();
		TelephonyManager tm = (TelephonyManager)m_injectedContext.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(m_savedIncomingCallListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	void _unregIncomingCallReceiver() {
		TelephonyManager tm = (TelephonyManager)m_injectedContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Stops updates by passing the same listener with LISTEN_NONE.
		tm.listen(m_savedIncomingCallListener, PhoneStateListener.LISTEN_NONE);
		m_savedIncomingCallListener = null;
	}
	
	void _updateTimeView() {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// 24-hour clock with zero padding: 9:05 shows as "09:05".
		m_timeView.setText(String.format("%02d:%02d", hour, minute));
		
		// MONTH is zero-based, hence the +1 below; for example, MONTH 2 with day 7 formats as
		// "03月07日".
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		int week = c.get(Calendar.DAY_OF_WEEK);
		String wStr = "";
		switch( week ) {
		case Calendar.MONDAY:
			wStr = "周一";
			break;
		case Calendar.TUESDAY:
			wStr = "周二";
			break;
		case Calendar.WEDNESDAY:
			wStr = "周三";
			break;
		case Calendar.THURSDAY:
			wStr = "周四";
			break;
		case Calendar.FRIDAY:
			wStr = "周五";
			break;
		case Calendar.SATURDAY:
			wStr = "周六";
			break;
		case Calendar.SUNDAY:
			wStr = "周日";
			break;
		}
		m_dateView.setText(String.format("%02d月%02d日 %s", month+1, day, wStr));
	}


	// inner class start
	class QuickUnlockTask implements Runnable {
		@Override
		public void run() {
			MyLog.d(TAG, "QuickUnlockTask: run");
			unlockStep1();
			// Clearing the field means a later key-up skips removeCallbacks for a task that
			// already ran.
			m_savedQuickUnlockTask = null;
		}
	}

	class DateTimeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast from the filter redraws both time and date.
			_updateTimeView();
		}
	}

	class MyPhoneStateListener extends PhoneStateListener {
		// unlocks when a call comes in
		@Override  
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				MyLog.d(TAG, "响铃:来电号码" + incomingNumber);
				// Repeated ringing events are harmless, since unlockStep1 returns early once it
				// has already run.
				unlockStep1();
				
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				MyLog.d(TAG, "接听");
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				MyLog.d(TAG, "挂断");
				break;
			}
		}
	}
	// inner class end
	
	private UnlockCode.Interface m_unlockCodeInterface = new UnlockCode.Interface() {
		@Override
		public void onUnlock(UnlockCode sender) {
			unlockStep1();
		}
		@Override
		public void onEvent(UnlockCode sender, int evtID) {
			switch( evtID ) {
			case Consts.EVENT_SHOW_APPS:
				unlockStep1();

				Intent it = SavedData.s_activityManager.toActivityAppIntent(m_injectedContext);
				// NEW_TASK is needed because the activity is started from a context that is not an
				// activity.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_injectedContext.startActivity(it);
				
				break;
			}
		}
	};
	
	/**
	 * The ad panel can only unlock; its other events are ignored.
	 */
	private AdPanelCode.Interface m_adPanelCodeInterface = new AdPanelCode.Interface() {
		@Override
		public void onUnlock(AdPanelCode sender) {
			unlockStep1();
		}
		@Override
		public void onEvent(AdPanelCode sender, int evt) {
		}
	};
}
