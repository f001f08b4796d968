/*
 * Connects a VideoEnabledWebView from the owning Activity's layout to a WebViewClient, a
 * VideoEnabledWebChromeClient and this object as download listener. init looks up the views,
 * applies WebkitUtils setup, exposes a JsCallJava object to page scripts and installs both
 * clients, which the two factory methods build as anonymous subclasses. Both clients share
 * m_webProgressView. The WebViewClient shows it when a page starts and hides it when the page
 * finishes, while the chrome client feeds it progress values and reveals the web view once
 * progress reaches 90. init must run after the activity's content view holding these ids is set
 * and before any page is loaded.
 */
package com.code.lockscreen.extract;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.code.common.MyLog;
import com.code.common.view.MyToggleFullScreen;
import com.code.lockscreen.R;
import com.code.lockscreen.app.JsCallJava;
import com.code.lockscreen.app.Utils;
import com.code.lockscreen.app.WebkitUtils;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

/**
 * Serves as its own DownloadListener so that onDownloadStart can use the activity stored by init.
 */
public class WebViewCode implements DownloadListener {
    private final static String TAG = WebViewCode.class.getSimpleName();

    /**
     * Null until init runs; onDownloadStart passes it to Utils as the context for downloads.
     */
    protected Activity m_ownerActivity;
    /**
     * Cast from the view with id webview, so the layout must declare a VideoEnabledWebView there
     * or init throws ClassCastException.
     */
    public VideoEnabledWebView m_webview;
    /**
     * Shared by both anonymous clients: the page callbacks toggle its visibility and the progress
     * callback sets its value.
     */
    protected ProgressBar m_webProgressView;


    public void init(Activity ownerActivity) {
        this.m_ownerActivity = ownerActivity;
        m_webview = (VideoEnabledWebView) ownerActivity.findViewById(R.id.webview);

        // Setup is applied before any listener or client is attached.
        WebkitUtils.setupWebkit(m_webview);

        // 下载监听
        m_webview.setDownloadListener(this);
        // js回调
        m_webview.addJavascriptInterface(new JsCallJava(), "trackobj");

        // The anonymous client reads m_webProgressView only when a callback fires, so assigning
        // that field a few lines later is enough as long as nothing loads in between.
        WebViewClient webViewClient = _createWebViewClient();
        m_webview.setWebViewClient(webViewClient);

        m_webProgressView = ownerActivity.findViewById(R.id.web_progress);

        // ================= 视频播放监听
        View nonVideoLayout = ownerActivity.findViewById(R.id.nonVideoLayout);

        // The nonVideoLayout view must be a ViewGroup, or this cast throws ClassCastException.
        ViewGroup toHideViewWhenFullscreen = (ViewGroup) nonVideoLayout;
        ViewGroup videoWillPlayInThisLayout = ownerActivity.findViewById(R.id.videoLayout);
        // Passing null selects no view for the video-loading state, which the factory's OrNull
        // parameter name allows.
        View toShowViewWhenLoadVideo =
                null;
        VideoEnabledWebChromeClient webClient =
        _createWebChromClient(toHideViewWhenFullscreen, videoWillPlayInThisLayout, toShowViewWhenLoadVideo, m_webview);
        // Fullscreen toggle events from the chrome client go to a MyToggleFullScreen built on the
        // owner activity.
        webClient.setOnToggledFullscreen(new MyToggleFullScreen(ownerActivity));

        // Call this after the VideoEnabledWebChromeClient instance has been created
        m_webview.setWebChromeClient(webClient);
    }


    /**
     * Declares a callback that receives the WebViewCode instance.
     */
    public interface Interface {
        public void onXxx(WebViewCode code);
    }

    /**
     * Builds a chrome client that logs most events through MyLog and passes them on to the
     * superclass, except progress, which drives the shared progress bar and the web view's
     * visibility instead.
     */
    VideoEnabledWebChromeClient _createWebChromClient(
            ViewGroup toHideViewWhenFullscreen, ViewGroup videoWillPlayInThisLayout,
            View toShowViewWhenLoadVideoOrNull,
            VideoEnabledWebView webView) {
        VideoEnabledWebChromeClient webClient =
                new VideoEnabledWebChromeClient(toHideViewWhenFullscreen, videoWillPlayInThisLayout,
                        toShowViewWhenLoadVideoOrNull, webView) {

                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin,
                                                                   GeolocationPermissions.Callback callback) {
                        MyLog.d(TAG, "=== onGeolocationPermissionsShowPrompt: " + origin);
                        super.onGeolocationPermissionsShowPrompt(origin, callback);
                    }

                    @Override
                    public void onGeolocationPermissionsHidePrompt() {
                        MyLog.d(TAG, "=== onGeolocationPermissionsHidePrompt: ");
                        super.onGeolocationPermissionsHidePrompt();
                    }

                    @Override
                    public void onPermissionRequest(PermissionRequest request) {
                        MyLog.d(TAG, "=== onPermissionRequest: , " + request.toString());
                        super.onPermissionRequest(request);
                    }

                    @Override
                    public void onPermissionRequestCanceled(PermissionRequest request) {
                        MyLog.d(TAG, "=== onPermissionRequestCanceled: , " + request.toString());
                        super.onPermissionRequestCanceled(request);
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        MyLog.d(TAG, "=== onReceivedTitle: " + title);
                        super.onReceivedTitle(view, title);
                    }

                    @Override
                    public void onReceivedIcon(WebView view, Bitmap icon) {
                        MyLog.d(TAG, "=== onReceivedIcon: ");
                        super.onReceivedIcon(view, icon);
                    }

                    @Override
                    public void onProgressChanged(WebView webView, int newProgress) {
                        // For example, progress 50 only moves the bar, while 95 also makes the web
                        // view visible; nothing here hides it again, and super is not called.
                        m_webProgressView.setProgress(newProgress);
                        if (newProgress >= 90) {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        MyLog.d(TAG, "=== onConsoleMessage:  "
                                + consoleMessage.lineNumber() + " : " + consoleMessage.sourceId()
                                + ", msg: " + consoleMessage.message());
                        // Returning the superclass result keeps the default decision on whether
                        // the message counts as handled.
                        return super.onConsoleMessage(consoleMessage);
                    }


                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        MyLog.d(TAG, "=== onCreateWindow: ");
                        // Whether a new window opens is left to the superclass; this override only
                        // adds a log line.
                        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                    }

                    @Override
                    public void onCloseWindow(WebView window) {
                        MyLog.d(TAG, "=== onCloseWindow: ");
                        super.onCloseWindow(window);
                    }


                    @Override
                    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                        MyLog.d(TAG, "onShowCustomView: ");
                        super.onShowCustomView(view, callback);
                    }

                    // The orientation-taking overload drops requestedOrientation and routes to the
                    // two-argument version, so both paths log and reach the same superclass
                    // handling.
                    @Override
                    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
                        onShowCustomView(view, callback);
                    }

                    @Override
                    public void onHideCustomView() {
                        MyLog.d(TAG, "onHideCustomView: ");
                        super.onHideCustomView();
                    }

                    @Override
                    public boolean onShowFileChooser(
                            WebView webView, ValueCallback<Uri[]> filePathCallback,
                            FileChooserParams fileChooserParams) {
                        MyLog.d(TAG, "=== onShowFileChooser: ");
                        // The superclass result tells the WebView whether filePathCallback will be
                        // invoked.
                        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                    }
                };
        return webClient;
    }


    /**
     * Builds the page-loading client that drives the progress bar's visibility and otherwise
     * mostly logs and defers to WebViewClient defaults.
     */
    WebViewClient _createWebViewClient() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MyLog.d(TAG, "shouldOverrideUrlLoading: " + url);
                // Returning false lets the WebView load every URL itself, so no scheme is
                // intercepted here.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String toUrl, Bitmap favicon) {
                // The target URL is logged next to the view's current and original URLs, which can
                // differ during redirects.
                MyLog.d(TAG, "onPageStarted: " + toUrl + ", url: " + view.getUrl() + ", o-url: " + view.getOriginalUrl());
                // Shown at every page start and hidden again in onPageFinished, so a sequence of
                // redirects can toggle it several times.
                m_webProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // If automatic image loading is off when a page finishes, it is switched on and
                // stays on for later pages, since nothing here turns it off again.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                m_webProgressView.setVisibility(View.GONE);
            }

            // Empty body: history updates are not acted on.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error is cancelled regardless of its type or the page that raised it.
                MyLog.d(TAG, "onReceivedSslError: ");
                // Do not load pages whose certificate could not be verified
                handler.cancel();
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                MyLog.d(TAG, "onReceivedError: " + errorCode + ", desc: " + description + ", url: " + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // The client-certificate, HTTP-auth and login callbacks only log and leave the request
            // to WebViewClient's default handling.
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                MyLog.d(TAG, "onReceivedClientCertRequest: ");
                super.onReceivedClientCertRequest(view, request);
            }


            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                MyLog.d(TAG, "onReceivedHttpAuthRequest: ");
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                MyLog.d(TAG, "onReceivedLoginRequest: ");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

        };
        return webViewClient;
    }


    /**
     * Only the URL is used for the download; the user agent, content disposition, MIME type and
     * length are logged and then dropped.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        MyLog.d(TAG, "=== onDownloadStart: " + url + ", agent: " + userAgent
                + ", desc: " + contentDisposition + ", mimeType: " + mimetype + ", len: " + contentLength);

        Utils.startDownloadNoHashVerify(m_ownerActivity, url);
    }
}
