/*
 * Sets a WebView up for the app's pages: JavaScript and DOM storage on, and automatic image
 * loading off.
 */
package com.code.lockscreen.app;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebkitUtils {

	/**
	 * JavaScript is on for the trackobj bridge. Images are held back until the page has finished
	 * loading, when WebViewCode turns them on again.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void setupWebkit(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// DOM storage gives page scripts localStorage and sessionStorage.
		settings.setDomStorageEnabled(true);
		settings.setLoadsImagesAutomatically(false);
	}
	
	private WebkitUtils() {
	}
}
