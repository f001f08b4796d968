/*
 * Drives a slide-up lock-screen panel that holds an ad carousel, torch and wifi toggle buttons,
 * and shortcuts to settings, camera and calculator. init must run first: it binds the views,
 * installs the pager adapter and starts a wifi receiver. onPanelShow gets the ad list through
 * AdListCode, either from the network or from a file cache, and onAdListLoaded then fills the
 * adapter. The adapter pads the list with edge copies for endless scrolling, and the dots track
 * the real positions. The torch camera stays in m_cameraOrNull between presses, and onOwnerDestory
 * releases it and unregisters the receiver.
 */
package com.code.lockscreen.extract;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.code.common.MyLog;
import com.code.lockscreen.R;
import com.code.lockscreen.app.Consts;
import com.code.lockscreen.app.SavedData;
import com.code.lockscreen.app.Utils;
import com.code.lockscreen.entity.LockScreenAd;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;

public class AdPanelCode implements View.OnTouchListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Callbacks to the owner; onUnlock is sent just before the settings screen, camera or
	 * calculator is started.
	 */
	public static interface Interface {
		public void onUnlock(AdPanelCode who);
		public void onEvent(AdPanelCode who, int evtID);
	}

	static final private String TAG = AdPanelCode.class.getSimpleName();

	/**
	 * Read once when the object is built, so the static application context must already be set by
	 * then; every service lookup, receiver and launch here uses it.
	 */
	protected Context m_injectedContext = SavedData.s_appContext;

	protected SlidingUpPanelLayout m_slideLayout;
	protected ViewGroup m_adPanelLayout;

	protected ViewPager m_adViewPager;
	protected MyPagerAdapter m_adPagerAdapter;
	protected ViewGroup m_adDotsLayout;
	protected AdListCode m_adListCode;
	protected ImageView m_wifiStateView;
	protected ImageView m_flashStateView;
	/**
	 * Non-null only while this panel has the torch on; it is the open camera that must later be
	 * turned off and dropped.
	 */
	protected Camera m_cameraOrNull;
	/**
	 * Registered in init and unregistered in onOwnerDestory, which leaves it null.
	 */
	protected WifiStateChangeReceiver m_savedWifiStateChangeReceiver;
	
	protected Interface m_interface;

	/**
	 * Must run once before any other call, because the click handlers, the pager adapter, both
	 * state buttons and the wifi receiver are all set up here.
	 */
	public void init(SlidingUpPanelLayout slideLayout, ViewGroup adPanelLayout)
	{
		m_slideLayout = slideLayout;
		m_adPanelLayout = adPanelLayout;

		{
			View view = adPanelLayout.findViewById(R.id.down);
			view.setOnClickListener(this);
			view = adPanelLayout.findViewById(R.id.close);
			view.setOnClickListener(this);
			view = adPanelLayout.findViewById(R.id.setting);
			view.setOnClickListener(this);

			view = adPanelLayout.findViewById(R.id.ads);
			ViewPager viewpager = (ViewPager)view;
			m_adViewPager = viewpager;
			ViewPager.OnPageChangeListener savedPageChangeListener = new MyPagerChangeListener();
			viewpager.addOnPageChangeListener(savedPageChangeListener);
			MyPagerAdapter savedAdapter = new MyPagerAdapter();
			m_adPagerAdapter = savedAdapter;
			viewpager.setAdapter(savedAdapter);

			view = adPanelLayout.findViewById(R.id.ad_dots);
			ViewGroup adDotsLayout = (ViewGroup)view;
			m_adDotsLayout = adDotsLayout;
			
			
			view = adPanelLayout.findViewById(R.id.flash_state);
			view.setOnClickListener(this);
			m_flashStateView = (ImageView)view;
			
			view = adPanelLayout.findViewById(R.id.wifi_state);
			view.setOnClickListener(this);
			m_wifiStateView = (ImageView)view;
			view = adPanelLayout.findViewById(R.id.open_cam);
			view.setOnClickListener(this);
			view = adPanelLayout.findViewById(R.id.open_cal);
			view.setOnClickListener(this);
			
			// Any failure to open the camera is caught inside and leaves the button image from the
			// layout.
			_initFlashStateButton();
			
			WifiManager wifiMgr = (WifiManager)m_injectedContext.getSystemService(Context.WIFI_SERVICE);
			int state = wifiMgr.getWifiState();
			// The current state is painted first, and the receiver keeps it current afterwards.
			_refreshWifiStateButton(state);
			_regWifiStateChangeReceiver();
		} // end of block
	}
	
	/**
	 * Turns the torch off and drops the camera this panel holds, if any, and stops following the
	 * wifi state.
	 */
	public void onOwnerDestory()
	{
		if(m_cameraOrNull != null)
		{
			Utils._turnLightOff(m_cameraOrNull);
			m_cameraOrNull = null;
		}
		// Needs the receiver registered by init; the context throws for a receiver that is not
		// registered.
		m_injectedContext.unregisterReceiver(m_savedWifiStateChangeReceiver);
		m_savedWifiStateChangeReceiver = null;
	}

	/**
	 * Consumes every touch it gets and only logs the view id.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		final int viewID = v.getId();
		MyLog.d(TAG, "onTouch: " + viewID);
		return true;
	}
	/**
	 * Adds one dot per real ad and skips the two padding copies: with [C,A,B,C,A] the loop runs
	 * for i from 1 to 3, giving three dots, and dot k stands for page k+1. A single ad or an empty
	 * list gets no dots. The dot whose page equals the current item is checked.
	 */
	void _setupAdDots()
	{
		LayoutInflater inflater = LayoutInflater.from(m_injectedContext);
		for(int i = 1; i < m_adPagerAdapter.m_toShowData.size()-1; ++i)
		{
			View pageDotView = inflater.inflate(R.layout.view_ad_dot, m_adDotsLayout, false);
			m_adDotsLayout.addView(pageDotView);
			CheckBox cbx = (CheckBox)pageDotView;
			final int curIDX = m_adViewPager.getCurrentItem();
			if(i == curIDX) {
				cbx.setChecked(true);
			} else {
				cbx.setChecked(false);
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		final int viewID = v.getId();
		switch(viewID)
		{
		case R.id.down:
		case R.id.close:
			m_slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			break;
		case R.id.setting: {
			_tellOnUnlock();
			Intent it = SavedData.s_activityManager.toActivityMainIntent(m_injectedContext);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			it.putExtra("init_tab", Consts.TAB_IDX_SETTING);
			m_injectedContext.startActivity(it);
		}
		break;
		case R.id.flash_state: {
			MobclickAgent.onEventValue(m_injectedContext, "function_flashlight", null, 0);
	    	// Without a flash the toast is shown and the break leaves the switch, so no camera is
	    	// opened.
	    	if(m_injectedContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
	    	} else {
				Toast.makeText(m_injectedContext, "请确认您的设备是否支持闪光灯!",
						Toast.LENGTH_SHORT).show();
				break;
	    	}
			try {
				// The first press opens the camera and keeps it in m_cameraOrNull only while the
				// torch is on, else releases it. The next press turns the torch off and clears it.
				if(m_cameraOrNull == null) {
					Camera cam = Camera.open();
					if(cam != null && Utils._turnLightOn(cam) == true) {
						m_cameraOrNull = cam;
						_refreshFlashStateButton(true);
					} else if(cam != null) {
						cam.release();
					}
					break;
				}
				if(Utils._turnLightOff(m_cameraOrNull) == true) {
					m_cameraOrNull = null;
					_refreshFlashStateButton(false);
				}
			} catch(Exception fail) {
				fail.printStackTrace();
			}
		}
		break;
		case R.id.wifi_state: {
			MobclickAgent.onEventValue(m_injectedContext, "function_wifi", null, 0);
			WifiManager wifiMgr = (WifiManager)m_injectedContext.getSystemService(Context.WIFI_SERVICE);
			int state = wifiMgr.getWifiState();
			// Only a settled state is toggled; enabling, disabling or unknown states are ignored.
			// The button image is not changed here but by the receiver when the broadcast arrives.
			switch(state)
			{
			case WifiManager.WIFI_STATE_DISABLED:
				wifiMgr.setWifiEnabled(true);
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				wifiMgr.setWifiEnabled(false);
				break;
			}
		}
		break;
		case R.id.open_cam: {
			MobclickAgent.onEventValue(m_injectedContext, "function_camera", null, 0);
			_tellOnUnlock();
			Utils.launchCamera(m_injectedContext);
		}
		break;
		case R.id.open_cal: {
			MobclickAgent.onEventValue(m_injectedContext, "function_calculator", null, 0);
			_tellOnUnlock();
			Utils.launchCal(m_injectedContext);
		}
		break;
		}
	}
	
	void _regWifiStateChangeReceiver() {
		m_savedWifiStateChangeReceiver = new WifiStateChangeReceiver();
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		m_injectedContext.registerReceiver(m_savedWifiStateChangeReceiver, itFilter);
	}
	
	/**
	 * Only the disabled and enabled states change the image; transitional states keep the last
	 * one.
	 */
	void _refreshWifiStateButton(int state) {
		switch(state)
		{
		case WifiManager.WIFI_STATE_DISABLED:
			m_wifiStateView.setBackgroundResource(R.drawable.btn_wifi_off);
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			m_wifiStateView.setBackgroundResource(R.drawable.btn_wifi_on);
			break;
		}
	}
	/**
	 * Finds whether the torch is already on by opening the camera and checking for torch flash
	 * mode. The camera is released in finally on every path, so this check never holds it.
	 */
	void _initFlashStateButton() {
		Camera camera = null;
		try {
			camera = Camera.open();
			if(camera != null) {
				Camera.Parameters params = camera.getParameters();
				if(params == null) {
					_refreshFlashStateButton(false);
				} else {
					String flashMode = params.getFlashMode();
					if(Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
						_refreshFlashStateButton(true);
					} else {
						_refreshFlashStateButton(false);
					}
				}
			}
		} catch(Throwable fail) {
			fail.printStackTrace();
		} finally {
			if(camera != null) {
				camera.release();
			}
		}
	}
	
	void _refreshFlashStateButton(boolean enable) {
		if(enable) {
			m_flashStateView.setBackgroundResource(R.drawable.btn_flash_on);
		} else {
			m_flashStateView.setBackgroundResource(R.drawable.btn_flash_off);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
	}
	
	/**
	 * Does nothing until setInterface has given an owner.
	 */
	void _tellOnUnlock()
	{
		if(m_interface != null) {
			m_interface.onUnlock(this);
		}
	}
	void _tellOnEvent(int evtID)
	{
		if(m_interface != null) {
			m_interface.onEvent(this, evtID);
		}
	}

	public void setInterface(Interface ownerRef) {
		m_interface = ownerRef;
	}

	/**
	 * Creates the list helper lazily on first show. If the last refresh is at least an hour old
	 * (1000*60*60 = 3,600,000 ms), the list is requested again; otherwise the list cached in a
	 * file is shown, and an empty cache also triggers a request.
	 */
	public void onPanelShow() {
		if(m_adListCode == null) {
			m_adListCode = new AdListCode(this);
			m_adListCode.setupLastRefreshMs();
		}
		final long nowMs = System.currentTimeMillis();
		final long LAZY_REQ_DUR_MS = 1000 * 60 * 60;
		if((nowMs - m_adListCode.m_lastRefreshMs) >= LAZY_REQ_DUR_MS) {
			m_adListCode.reqAdList(false);
		} else {
			ArrayList<LockScreenAd> list= m_adListCode.loadListFromFILE();
			if(list.isEmpty()) {
				m_adListCode.reqAdList(false);
			} else {
				onAdListLoaded(list);
			}
		}
	}

	/**
	 * Pads lists of two or more ads with a copy of the last ad in front and a copy of the first at
	 * the end: [A,B,C] becomes [C,A,B,C,A] and the pager starts at item 1, the real A. A single ad
	 * or an empty list is shown as it is from item 0. Dots are rebuilt after the current item is
	 * set, because _setupAdDots checks the dot for that item.
	 */
	public void onAdListLoaded(ArrayList<LockScreenAd> list) {
		m_adPagerAdapter.m_toShowData.clear();
		final int size = list.size();
		if(size > 1) {
			m_adPagerAdapter.m_toShowData.add(list.get(size - 1));
			m_adPagerAdapter.m_toShowData.addAll(list);
			m_adPagerAdapter.m_toShowData.add(list.get(0));
			
			m_adPagerAdapter.notifyDataSetChanged();
			m_adViewPager.setCurrentItem(1, false);
		} else {
			m_adPagerAdapter.m_toShowData.addAll(list);
			m_adPagerAdapter.notifyDataSetChanged();
			m_adViewPager.setCurrentItem(0, false);
		}
		m_adDotsLayout.removeAllViews();
		_setupAdDots();
	}

	/**
	 * Only a change to the page now on screen forces a refresh. Images for other pages are set
	 * when those pages are instantiated, and so are those that arrive before the list is shown.
	 */
	public void onAdImgLoaded(String url) {
		final int idx = m_adViewPager.getCurrentItem();
		// Guards against a current item beyond the list, as with an empty list, where the item is
		// 0 and the size is 0.
		if(idx >= m_adPagerAdapter.m_toShowData.size()) {
			return;
		}
		LockScreenAd ad = m_adPagerAdapter.m_toShowData.get(idx);
		if(ad.m_imgUrl.equals(url)) {
			m_adPagerAdapter.notifyDataSetChanged();
		}
	}
	
	class WifiStateChangeReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent it) {
			// Unknown is the default when the extra is missing, and it leaves the button
			// unchanged.
			int state = it.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			_refreshWifiStateButton(state);
		}
	}

	/**
	 * Recycles page views: destroyItem moves a view out of m_usingViews, which is keyed by
	 * position, into m_recycledViews, and instantiateItem takes one back before it inflates a new
	 * one.
	 */
	class MyPagerAdapter extends PagerAdapter implements View.OnClickListener {
		protected SparseArray<View> m_usingViews = new SparseArray<View>();
		protected LinkedList<View> m_recycledViews = new LinkedList<View>();
		public ArrayList<LockScreenAd> m_toShowData;

		public MyPagerAdapter() {
			m_toShowData = new ArrayList<LockScreenAd>();
		}

		@Override
		public int getCount() {
			return m_toShowData.size();
		}

		/**
		 * Every page is rebuilt on notifyDataSetChanged, so a page whose image has just arrived
		 * shows it.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View itemView, Object posIDXObj) {
			return (itemView==posIDXObj);
		}

		@Override
		public Object instantiateItem(ViewGroup viewPager, int pos) {
			Context context = viewPager.getContext();
			View convertView = this.obtainView();
			// Only a freshly inflated page gets the download click listener, since a recycled one
			// still carries it.
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.view_ad, viewPager, false);
				m_usingViews.put(pos, convertView);
				convertView.findViewById(R.id.ad_down).setOnClickListener(this);
				MyLog.d(TAG, "instantiateItem create: " + pos 
					+ ", recycle: " + m_recycledViews.size()
					+ ", using: " + m_usingViews.size()
					);
			} else {
				m_usingViews.put(pos, convertView);
				MyLog.d(TAG, "instantiateItem reuse: " + pos
					+ ", recycle: " + m_recycledViews.size()
					+ ", using: " + m_usingViews.size()
					);
			}
			viewPager.addView(convertView);
			
			final LockScreenAd ad = m_toShowData.get(pos);
			View view = convertView.findViewById(R.id.ad_img);
			ImageView imgView = (ImageView)view;
			// Flag 1 shows the placeholder, flag 2 also asks for the image to be fetched, and any
			// other value leaves the view as the helper set it.
			int setFlag = Utils.checkToSetImage(imgView, context, ad.m_imgUrl);
			switch(setFlag)
			{
			case 1:
				imgView.setImageResource(R.drawable.zhanwei);
				break;
			case 2:
				// placeholder until the image is fetched
				imgView.setImageResource(R.drawable.zhanwei);
				m_adListCode.reqAdImg(ad.m_imgUrl);
				break;
			}
			
			// The position tag lets the shared click handler find the ad behind this page's
			// button; it is rewritten each time a view is reused.
			convertView.findViewById(R.id.ad_down).setTag(R.id.viewTag_idx, pos);
			return convertView;
		}
		@Override
		public void destroyItem(ViewGroup viewPager, int pos, Object objForPos) {
			View view = m_usingViews.get(pos);
			m_usingViews.remove(pos);
			viewPager.removeView(view);
			m_recycledViews.add(view);
			MyLog.d(TAG, "destroyItem: " + pos
				+ ", recycle: " + m_recycledViews.size()
				+ ", using: " + m_usingViews.size()
				);
		}
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		protected View obtainView() {
			return m_recycledViews.isEmpty() ? null : m_recycledViews.pop();
		}
		@Override
		public void onClick(View v) {
			final int viewID = v.getId();
			switch(viewID)
			{
			case R.id.ad_down: {
				// The position comes from the tag set in instantiateItem.
				final int pos = (Integer)v.getTag(R.id.viewTag_idx);
				final LockScreenAd ad = m_toShowData.get(pos);
				Utils.startDownload(m_injectedContext, ad.m_apkUrl, ad.m_apkHash);
			}
				break;
			}
		}
	}
	class MyPagerChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageScrolled(int pos, float posOffset, int posOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int pos) {
			for(int adIdx = 0; adIdx < m_adDotsLayout.getChildCount(); ++adIdx) {
				View view = m_adDotsLayout.getChildAt(adIdx);
				CheckBox cbx = (CheckBox)view;
				if(adIdx + 1 == pos) {
					  cbx.setChecked(true);
					  continue;
				}
				cbx.setChecked(false);
			}
			if(pos == 0) {
				View view = m_adDotsLayout.getChildAt(m_adDotsLayout.getChildCount()-1);
				CheckBox cbx = (CheckBox)view;
				cbx.setChecked(true);
			} else if(pos == (m_adPagerAdapter.m_toShowData.size()-1)) {
				View view = m_adDotsLayout.getChildAt(0);
				CheckBox cbx = (CheckBox)view;
				cbx.setChecked(true);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			switch(state)
			{
			case ViewPager.SCROLL_STATE_IDLE: {
				// jump from the duplicated edge pages to the real ones for endless scrolling
				final int curIDX = m_adViewPager.getCurrentItem();
				final int size = m_adPagerAdapter.m_toShowData.size();
				// With [C,A,B,C,A], resting on page 0 jumps without animation to page 3 (size-2,
				// the real C), and resting on page 4 jumps to page 1, the real A.
				if(curIDX == 0) {
					m_adViewPager.setCurrentItem(size - 2, false);
				} else if(curIDX == size - 1) {
					m_adViewPager.setCurrentItem(1, false);
				}
			}
				break;
			}
		}
	}
}
