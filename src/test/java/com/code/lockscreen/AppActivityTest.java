/*
 * Tests AppActivity with Robolectric's shadow WebView. It checks the page url and settings, and
 * that images come back on once the page finishes. It checks that page downloads go to the system
 * DownloadManager, and that video fullscreen is entered and left. It also checks that the trackobj
 * bridge sends pageview and event requests to a stub server. Nothing is really loaded, so each
 * test drives the WebViewClient, WebChromeClient or bridge callbacks by hand.
 */
package com.code.lockscreen;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.code.lockscreen.app.JsCallJava;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    @Test
    public void loadsServerPageAndItsDownloadsGoToDownloadManager() throws Exception
    {
        // The stub server's base url becomes the server url that AppActivity reads.
        StubServer server = TestUtils.startStubServer();
        try {
            AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
            WebView webView = (WebView)act.findViewById(R.id.webview);
            ShadowWebView shadowWeb = shadowOf(webView);
            assertEquals(server.getBaseUrl() + "/app/index.html", shadowWeb.getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            // Images are held back while the page loads.
            assertFalse(webView.getSettings().getLoadsImagesAutomatically());
            // The shadow loads nothing, so the test fires the page-finished callback itself.
            shadowWeb.getWebViewClient().onPageFinished(webView, shadowWeb.getLastLoadedUrl());
            assertTrue(webView.getSettings().getLoadsImagesAutomatically());
            // The progress view hides when the page finishes.
            assertEquals(View.GONE, act.findViewById(R.id.web_progress).getVisibility());

            String apkUrl = server.getBaseUrl() + "/files/weather.apk";
            // The arguments are the url, user agent, content disposition, mime type and a content
            // length of 171 bytes.
            shadowWeb.getDownloadListener().onDownloadStart(apkUrl, "agent", "", "application/vnd.android.package-archive", 171);
            DownloadManager dm = (DownloadManager)act.getSystemService(Context.DOWNLOAD_SERVICE);
            // Exactly one request is handed to the system download service.
            assertEquals(1, shadowOf(dm).getRequestCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void pageVideoGoesFullscreenAndBack()
    {
        // Nothing listens on port 1; this test only needs the activity built, not a loaded page.
        TestUtils.setServerUrl("http://127.0.0.1:1");
        AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
        WebChromeClient client = shadowOf((WebView)act.findViewById(R.id.webview)).getWebChromeClient();
        ViewGroup videoLayout = (ViewGroup)act.findViewById(R.id.videoLayout);
        View video = new View(act);
        final boolean[] hidden = { false };
        // The callback records when the page is told its custom view has been hidden.
        client.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.nonVideoLayout).getVisibility());
        // The video is shown full screen, in landscape.
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());

        // Hiding calls the page's callback and undoes each change made on show.
        client.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, act.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
    }

    @Test
    public void pageTrackingReachesTheServerThroughTheBridge() throws Exception
    {
        final StubServer server = TestUtils.startStubServer();
        try {
            AppActivity act = Robolectric.buildActivity(AppActivity.class).setup().get();
            // trackobj is the name under which the page sees the bridge.
            final JsCallJava bridge = (JsCallJava)shadowOf((WebView)act.findViewById(R.id.webview)).getJavascriptInterface("trackobj");

            // the page calls the bridge on a background thread
            Thread jsThread = new Thread(() -> {
                bridge.trackPageviewSend(1, 2, 3, "app", 4, 5, "index", 6, "ref");
                bridge.trackEventSend(1, 2, 101, "download", "天气早知道");
            });
            jsThread.start();
            // After join, both bridge calls have returned, but their requests may still be in
            // flight.
            jsThread.join();
            // Waits until the stub server has recorded both requests.
            TestUtils.waitUntil(() -> server.m_tracked.size() == 2);

            Map<String, String> pageview = server.m_tracked.get(0);
            Map<String, String> event = server.m_tracked.get(1);
            // The two requests are sent on their own, so they can arrive in either order; the two
            // are swapped when the event came first.
            if (!"/track/pageview.html".equals(pageview.get("path"))) {
                pageview = server.m_tracked.get(1);
                event = server.m_tracked.get(0);
            }
            assertEquals("/track/pageview.html", pageview.get("path"));
            // The request fields carry the call's arguments: ci is the second argument, 2, and pn,
            // pv and ri are the strings passed to the call.
            assertEquals("2", pageview.get("ci"));
            assertEquals("app", pageview.get("pn"));
            assertEquals("index", pageview.get("pv"));
            assertEquals("ref", pageview.get("ri"));
            // The app version, the same one the about screen shows.
            assertEquals("1.0", pageview.get("av"));
            assertEquals("/track/event.html", event.get("path"));
            // The event keeps the call's first two numbers as pi and ci, and 101 as ii.
            assertEquals("1", event.get("pi"));
            assertEquals("2", event.get("ci"));
            assertEquals("101", event.get("ii"));
            assertEquals("download", event.get("key"));
            assertEquals("天气早知道", event.get("vl"));
        } finally {
            server.stop();
        }
    }
}
