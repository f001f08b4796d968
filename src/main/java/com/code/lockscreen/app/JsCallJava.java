/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface. Each of the two
 * tracking calls posts its work to the app handler taken from SavedData. There, each lazily
 * creates its own SilentApi and forwards its arguments with a leading false. The handler and
 * context are copied from SavedData when an instance is constructed.
 */
package com.code.lockscreen.app;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.code.common.MyLog;

public class JsCallJava {
	
	private static final String TAG = JsCallJava.class.getSimpleName();
	
	protected SilentApi m_apiPageviewSendOrNull;
	protected SilentApi m_apiEventSendOrNull;
	
	/**
	 * Read at construction, so SavedData must be populated before this object is created.
	 */
	protected Handler m_injectedHandler = SavedData.s_appHandler;
	protected Context m_injectedContext = SavedData.s_appContext;

	@JavascriptInterface
	public void trackPageviewSend(
			int pi, 
			int ci, int ii,
			String pn, 
			int ki, int kt,
			String pv, int rt, String ri
			) {
		MyLog.d(TAG, "trackPageviewSend");
		// Bridge calls arrive on a background thread; the request is made on the app's handler.
		m_injectedHandler.post(new Runnable() {
			@Override
			public void run() {
				// Created on first use on the handler thread and reused for later calls.
				if (m_apiPageviewSendOrNull == null) {
					m_apiPageviewSendOrNull = new SilentApi();
				}
				m_apiPageviewSendOrNull.reqTrack_PageviewForJs(false, pi, ci, ii, pn, ki, kt, pv, rt, ri);
			}
		});
	}
	
	@JavascriptInterface
	public void test() {
		MyLog.d(TAG, "test");
		Toast.makeText(m_injectedContext, "test", Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void trackEventSend(
			int pi,
			int ci, int ii,
			String key,
			String value
			) {
		MyLog.d(TAG, "trackEventSend");
		m_injectedHandler.post(new Runnable() {
			@Override
			public void run() {
				// Kept apart from the pageview instance, so each kind of tracking reuses its own
				// SilentApi.
				if (m_apiEventSendOrNull == null) {
					m_apiEventSendOrNull = new SilentApi();
				}
				m_apiEventSendOrNull.reqTrack_EventForJs(false, pi, ci, ii, key, value);
			}
		});
	}
	
}
