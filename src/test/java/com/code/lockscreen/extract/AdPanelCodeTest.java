/*
 * Robolectric tests for the lock screen's slide-up panel: the ad pager it fills from the server or
 * from the cached list, and its Wi-Fi, flash, collapse and settings buttons. showLockScreen builds
 * the activity and picks the overlay that holds the sliding layout. slideUp expands the panel and
 * settles it frame by frame, and pagerAdapter reads the ad pager's adapter. cacheAdList writes
 * adList.dat and a fresh refresh time, which tests use to skip the server request. tearDown clears
 * the shared LockScreen instance between tests.
 */
package com.code.lockscreen.extract;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.view.ViewGroup;

import com.code.common.HashUtils;
import com.code.lockscreen.LockScreenActivity;
import com.code.lockscreen.MainActivity;
import com.code.lockscreen.R;
import com.code.lockscreen.TestUtils;
import com.code.lockscreen.app.LockScreen;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdPanelCodeTest
{
    @Before
    public void setUp()
    {
        TestUtils.addSoundMediaInfo();
    }

    @After
    public void tearDown()
    {
        LockScreen.setupInstance(null);
    }

    /** Shows the lock screen and returns its view from the window manager. */
    static LockScreenActivity s_lockActivity;

    static View showLockScreen()
    {
        // Kept in s_lockActivity so that tests can check whether a panel button finished the
        // activity.
        s_lockActivity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        WindowManager wm = (WindowManager)TestUtils.app().getSystemService(Context.WINDOW_SERVICE);
        // Returns the first added view that holds the sliding layout, or null if none does.
        for (View view : ((ShadowWindowManagerImpl)Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.layout_sliding) != null) {
                return view;
            }
        }
        return null;
    }

    /** Slides the panel up the way a finger's fling does: the drag helper settles it frame by frame. */
    static void slideUp(View lockView)
    {
        SlidingUpPanelLayout slide = (SlidingUpPanelLayout)lockView.findViewById(R.id.layout_sliding);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        slide.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // 60 computeScroll calls, each followed by 16 ms of idling, settle the panel over about
        // 960 ms.
        for (int i = 0; i < 60; i++) {
            slide.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    static AdPanelCode.MyPagerAdapter pagerAdapter(View lockView)
    {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)lockView.findViewById(R.id.ads);
        return (AdPanelCode.MyPagerAdapter)pager.getAdapter();
    }

    @Test
    public void slideUpLoadsServerAdsIntoLoopingPager() throws Exception
    {
        StubServer server = TestUtils.startStubServer();
        try {
            View lockView = showLockScreen();
            slideUp(lockView);
            final AdPanelCode.MyPagerAdapter adapter = pagerAdapter(lockView);
            // For three ads the test expects five pages: the last ad copied in front and the first
            // copied after. The pager starts on page 1, the first real ad, and shows one dot per
            // real ad.
            TestUtils.waitUntil(() -> adapter.getCount() == 5);

            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)lockView.findViewById(R.id.ads);
            assertEquals(1, pager.getCurrentItem());
            assertEquals("103", adapter.m_toShowData.get(0).m_id);
            assertEquals("101", adapter.m_toShowData.get(1).m_id);
            assertEquals("101", adapter.m_toShowData.get(4).m_id);
            ViewGroup dots = (ViewGroup)lockView.findViewById(R.id.ad_dots);
            assertEquals(3, dots.getChildCount());
            assertTrue(((CheckBox)dots.getChildAt(0)).isChecked());

            Context app = TestUtils.app();
            // The fetched list is expected to be written to adList.dat, with its refresh time
            // stored in "ad_list".
            assertTrue(new File(app.getFilesDir(), "adList.dat").exists());
            assertTrue(app.getSharedPreferences("ad_list", 0).getLong("last_refresh_ms", 0) > 0);
            // Each image is expected in the cache directory under the hash of its URL.
            final File img = new File(app.getCacheDir(), HashUtils.getHash(adapter.m_toShowData.get(1).m_imgUrl));
            TestUtils.waitUntil(() -> img.length() > 0);
        } finally {
            server.stop();
        }
    }

    /** Caches a list of the ads 7 and 8, with their images under imgBase, as fetched just now. */
    static void cacheAdList(String imgBase) throws Exception
    {
        Context app = TestUtils.app();
        String json = "{\"hits\":[{\"id\":\"7\",\"picList\":[\"" + imgBase + "ad_stars.jpg\"],\"download\":\"http://127.0.0.1:1/a.apk\",\"apkHash\":\"\"},"
                + "{\"id\":\"8\",\"picList\":[\"" + imgBase + "ad_cleaner.jpg\"],\"download\":\"http://127.0.0.1:1/b.apk\",\"apkHash\":\"\"}]}";
        try (FileOutputStream fos = new FileOutputStream(new File(app.getFilesDir(), "adList.dat"))) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A refresh time of now makes the cached list count as fresh.
        app.getSharedPreferences("ad_list", 0).edit().putLong("last_refresh_ms", System.currentTimeMillis()).commit();
    }

    @Test
    public void withinTheHourPanelLoadsCachedListWithoutRequest() throws Exception
    {
        cacheAdList("http://127.0.0.1:1/");
        // nothing listens here: a request would load nothing
        TestUtils.setServerUrl("http://127.0.0.1:1");

        View lockView = showLockScreen();
        slideUp(lockView);
        AdPanelCode.MyPagerAdapter adapter = pagerAdapter(lockView);
        // Two cached ads give four pages, with ad 8 copied in front of ad 7.
        assertEquals(4, adapter.getCount());
        assertEquals("8", adapter.m_toShowData.get(0).m_id);
        assertEquals("7", adapter.m_toShowData.get(1).m_id);
    }

    @Test
    public void adImageArrivingAfterItsPageIsShownReplacesThePlaceholder() throws Exception
    {
        StubServer server = TestUtils.startStubServer();
        try {
            // The images point at the stub server's /files/ path, so they can actually load.
            cacheAdList(server.getBaseUrl() + "/files/");
            View lockView = showLockScreen();
            slideUp(lockView);
            final AdPanelCode.MyPagerAdapter adapter = pagerAdapter(lockView);
            final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)lockView.findViewById(R.id.ads);
            assertEquals(4, adapter.getCount());
            // the page asks for its image as it is built, so the image comes after it
            TestUtils.waitUntil(() -> {
                // m_usingViews is indexed by page position; a resource id of -1 means the
                // placeholder resource has been replaced.
                ImageView img = (ImageView)adapter.m_usingViews.get(pager.getCurrentItem()).findViewById(R.id.ad_img);
                return shadowOf(img.getDrawable()).getCreatedFromResId() == -1;
            });
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(shadows = { TestUtils.OneHolderCamera.class, TestUtils.PerLockKeyguard.class })
    public void torchThatWillNotTurnOnLeavesTheCameraFree()
    {
        Camera cam = Camera.open();
        Camera.Parameters params = cam.getParameters();
        // The camera supports only OFF, while the package manager reports a flash, so turning the
        // torch on cannot succeed.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        cam.setParameters(params);
        cam.release();
        shadowOf(TestUtils.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        View flashView = showLockScreen().findViewById(R.id.flash_state);
        flashView.performClick();
        assertEquals(R.drawable.btn_flash_off, backgroundRes(flashView));
        // Opening and releasing the camera again checks that the failed attempt did not keep hold
        // of it.
        Camera.open().release();
    }

    static int backgroundRes(View view)
    {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void wifiButtonTogglesWifiAndItsIconFollowsTheState()
    {
        Context app = TestUtils.app();
        WifiManager wifi = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        View wifiView = showLockScreen().findViewById(R.id.wifi_state);
        // The icon starts from the current Wi-Fi state.
        assertEquals(R.drawable.btn_wifi_off, backgroundRes(wifiView));

        // The click changes the Wi-Fi state, but the icon changes only when the state-changed
        // broadcast is delivered.
        wifiView.performClick();
        assertTrue(wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.btn_wifi_on, backgroundRes(wifiView));

        wifiView.performClick();
        assertEquals(false, wifi.isWifiEnabled());
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff()
    {
        Camera cam = Camera.open();
        Camera.Parameters params = cam.getParameters();
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        cam.setParameters(params);
        cam.release();

        View flashView = showLockScreen().findViewById(R.id.flash_state);
        assertEquals(R.drawable.btn_flash_off, backgroundRes(flashView));
        // a device without a flash says so
        flashView.performClick();
        assertEquals("请确认您的设备是否支持闪光灯!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_flash_off, backgroundRes(flashView));

        shadowOf(TestUtils.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        flashView.performClick();
        assertEquals(R.drawable.btn_flash_on, backgroundRes(flashView));
        // With the feature present, each click switches the camera's flash mode and the icon
        // together.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open().getParameters().getFlashMode());
        flashView.performClick();
        assertEquals(R.drawable.btn_flash_off, backgroundRes(flashView));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open().getParameters().getFlashMode());
    }

    @Test
    public void panelButtonsCollapseOrLeaveForSettings()
    {
        // Port 1 has no listener, so the panel gets no ad list.
        TestUtils.setServerUrl("http://127.0.0.1:1");
        View lockView = showLockScreen();
        SlidingUpPanelLayout slide = (SlidingUpPanelLayout)lockView.findViewById(R.id.layout_sliding);
        // Both the down and the close buttons must settle an expanded panel back to collapsed.
        for (int id : new int[] { R.id.down, R.id.close }) {
            slideUp(lockView);
            assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, slide.getPanelState());
            lockView.findViewById(id).performClick();
            for (int i = 0; i < 60; i++) {
                slide.computeScroll();
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            }
            assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, slide.getPanelState());
        }

        TestUtils.app().getSharedPreferences("setting", 0).edit().putBoolean("lock_screen_sound", false).commit();
        lockView.findViewById(R.id.setting).performClick();
        // The settings button finishes the lock activity and opens MainActivity on tab 2.
        assertTrue(s_lockActivity.isFinishing());
        Intent main = shadowOf((android.app.Application)TestUtils.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2, main.getIntExtra("init_tab", 0));
    }
}
