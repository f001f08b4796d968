/*
 * Robolectric tests for the theme tab's list in MainActivity. It starts with local entries, then
 * merges pages of themes requested from a server, fetching any missing thumbnails into
 * /sdcard/_test/<id>. _openThemeTab clicks the tab and returns the list's adapter, whose owner
 * code holds the page counter and the loading dialog. Thumbnails are deleted before and after each
 * test so the fetch checks start from nothing. Further tests cover a reply that is not JSON, and a
 * reply that arrives after MainActivity is destroyed.
 */
package com.code.lockscreen.extract;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ListView;

import com.code.lockscreen.MainActivity;
import com.code.lockscreen.R;
import com.code.lockscreen.SplashActivity;
import com.code.lockscreen.TestHttpServer;
import com.code.lockscreen.TestUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class LockStorePageCodeTest
{
    @Before
    public void setUp()
    {
        // not the first launch: no close-system-lock dialog over the tabs
        TestUtils.app().getSharedPreferences("ver", 0).edit().putBoolean("first_launcher", false).commit();
        _deleteThumbs();
    }

    @After
    public void tearDown()
    {
        _deleteThumbs();
    }

    static void _deleteThumbs()
    {
        // Each file is deleted before its directory, and /sdcard/_test last, because File.delete
        // removes only empty directories.
        for (String id : new String[] { "101", "102", "103" }) {
            File dir = new File("/sdcard/_test/" + id);
            new File(dir, "thumb.jpg").delete();
            dir.delete();
        }
        new File("/sdcard/_test").delete();
    }

    static LockStorePageCode.MyAdapter _openThemeTab()
    {
        return _openThemeTab(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static LockStorePageCode.MyAdapter _openThemeTab(MainActivity main)
    {
        main.findViewById(R.id.tab_theme).performClick();
        ListView list = (ListView)main.findViewById(R.id.list);
        return (LockStorePageCode.MyAdapter)list.getAdapter();
    }

    @Test
    public void themeTabMergesServerThemesWithoutDuplicatesAndFetchesThumbs() throws Exception
    {
        StubServer server = TestUtils.startStubServer();
        try {
            final LockStorePageCode.MyAdapter adapter = _openThemeTab();
            // Before any reply, the test expects four entries in the data list and a count of
            // three.
            assertEquals(4, adapter.m_toShowDataList.size());
            assertEquals(3, adapter.getCount());

            // The page counter reaching 1 marks the first server page as merged; that page adds
            // three entries, the first being id 101 with resType 2.
            TestUtils.waitUntil(() -> adapter.m_ownerCode.m_pageNo == 1);
            assertEquals(7, adapter.m_toShowDataList.size());
            assertEquals("101", adapter.m_toShowDataList.get(4).m_id);
            assertEquals(2, adapter.m_toShowDataList.get(4).m_resType);

            // the same page again adds nothing
            adapter.m_ownerCode.m_pageNo = 0;
            adapter.m_ownerCode.reqLockScreenList(false);
            TestUtils.waitUntil(() -> adapter.m_ownerCode.m_pageNo == 1);
            assertEquals(7, adapter.m_toShowDataList.size());

            // a server theme's missing thumbnail is fetched where the page looks for it
            TestUtils.waitUntil(() -> new File("/sdcard/_test/101/thumb.jpg").length() > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void invalidReplyShowsToastAndKeepsPageCounter() throws Exception
    {
        // The server answers every request with status 200 and a body that is not JSON.
        TestHttpServer server = new TestHttpServer(ex -> TestHttpServer.send(ex, 200, "not json".getBytes(StandardCharsets.UTF_8)));
        try {
            TestUtils.setServerUrl(server.url(""));
            final LockStorePageCode.MyAdapter adapter = _openThemeTab();
            // The request is asynchronous, so no toast exists right after the tab opens.
            assertNull(ShadowToast.getTextOfLatestToast());

            TestUtils.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("服务器数据出错!", ShadowToast.getTextOfLatestToast());
            // A reply that fails to parse must leave the page counter at 0 and the list at its
            // four local entries.
            assertEquals(0, adapter.m_ownerCode.m_pageNo);
            assertEquals(4, adapter.m_toShowDataList.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void listReplyAfterTheMainScreenIsGoneLeavesThePageAlone() throws Exception
    {
        // The server holds its reply until MainActivity is destroyed, then signals once it has
        // sent the reply.
        final CountDownLatch destroyed = new CountDownLatch(1);
        final CountDownLatch replied = new CountDownLatch(1);
        TestHttpServer server = new TestHttpServer(ex -> {
            try {
                destroyed.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            TestHttpServer.send(ex, 200, ("{\"hits\":[{\"id\":\"1\",\"name\":\"一\",\"picList\":[],\"thumbnailList\":[],"
                    + "\"download\":\"http://127.0.0.1:1/1.apk\",\"apkHash\":\"AB\"}]}").getBytes(StandardCharsets.UTF_8));
            replied.countDown();
        });
        try {
            TestUtils.setServerUrl(server.url(""));
            // the splash stays tracked, so the main screen going is not the app's exit
            Robolectric.buildActivity(SplashActivity.class).create();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            LockStorePageCode.MyAdapter adapter = _openThemeTab(main.get());
            ProgressDialog loading = adapter.m_ownerCode.m_loadDialog;
            assertTrue(loading.isShowing());

            main.destroy();
            destroyed.countDown();
            assertTrue(replied.await(10, TimeUnit.SECONDS));
            // Waiting for the AsyncTask pool to go idle and then idling the main looper lets the
            // reply's main-thread step run before the checks.
            TestUtils.waitUntil(() -> ((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            ShadowLooper.idleMainLooper();
            // A reply that arrives after the screen is gone must change nothing: not the list, not
            // the counter, and not the loading dialog.
            assertEquals(4, adapter.m_toShowDataList.size());
            assertEquals(0, adapter.m_ownerCode.m_pageNo);
            assertTrue(loading.isShowing());
        } finally {
            server.stop();
        }
    }
}
