package com.code.lockscreen.extract;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.view.ViewGroup;

import com.code.common.HashUtils;
import com.code.lockscreen.LockScreenActivity;
import com.code.lockscreen.R;
import com.code.lockscreen.TestUtils;
import com.code.lockscreen.app.LockScreen;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdPanelCodeTest
{
    @After
    public void tearDown()
    {
        LockScreen.setupInstance(null);
    }

    /** Shows the lock screen and returns its view from the window manager. */
    static View showLockScreen()
    {
        Robolectric.buildActivity(LockScreenActivity.class).setup();
        WindowManager wm = (WindowManager)TestUtils.app().getSystemService(Context.WINDOW_SERVICE);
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
            assertTrue(new File(app.getFilesDir(), "adList.dat").exists());
            assertTrue(app.getSharedPreferences("ad_list", 0).getLong("last_refresh_ms", 0) > 0);
            final File img = new File(app.getCacheDir(), HashUtils.getHash(adapter.m_toShowData.get(1).m_imgUrl));
            TestUtils.waitUntil(() -> img.length() > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void withinTheHourPanelLoadsCachedListWithoutRequest() throws Exception
    {
        Context app = TestUtils.app();
        String json = "{\"hits\":[{\"id\":\"7\",\"picList\":[\"http://127.0.0.1:1/a.jpg\"],\"download\":\"http://127.0.0.1:1/a.apk\",\"apkHash\":\"\"},"
                + "{\"id\":\"8\",\"picList\":[\"http://127.0.0.1:1/b.jpg\"],\"download\":\"http://127.0.0.1:1/b.apk\",\"apkHash\":\"\"}]}";
        try (FileOutputStream fos = new FileOutputStream(new File(app.getFilesDir(), "adList.dat"))) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        }
        app.getSharedPreferences("ad_list", 0).edit().putLong("last_refresh_ms", System.currentTimeMillis()).commit();
        // nothing listens here: a request would load nothing
        TestUtils.setServerUrl("http://127.0.0.1:1");

        View lockView = showLockScreen();
        slideUp(lockView);
        AdPanelCode.MyPagerAdapter adapter = pagerAdapter(lockView);
        assertEquals(4, adapter.getCount());
        assertEquals("8", adapter.m_toShowData.get(0).m_id);
        assertEquals("7", adapter.m_toShowData.get(1).m_id);
    }
}
