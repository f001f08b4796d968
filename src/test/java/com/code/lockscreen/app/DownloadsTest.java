/*
 * Tests Utils.startDownload and the download receiver against Robolectric's DownloadManager
 * shadow, replaced through @Config by EraDownloadManager. Every enqueued download is expected to
 * leave its id as the only key in the "download" preferences, and the receiver acts only on ids
 * found there. Started activities are read from the application shadow, and files are written into
 * the public Downloads directory to test reuse of an earlier download.
 */
package com.code.lockscreen.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import com.code.common.HashUtils;
import com.code.lockscreen.TestUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadsTest.EraDownloadManager.class)
public class DownloadsTest
{
    /**
     * DownloadManager as the app's Android versions had it: a finished public download comes back
     * as its file, and a query reports the media type the server gave.
     */
    @Implements(DownloadManager.class)
    public static class EraDownloadManager extends ShadowDownloadManager
    {
        /**
         * The media type per download id, filled in by a test before the receiver queries it;
         * static, so setUp clears it for each test.
         */
        static final Map<Long, String> s_mediaTypes = new HashMap<Long, String>();

        @Implementation
        protected Uri getUriForDownloadedFile(long id)
        {
            // An unknown id has no request and gives null; otherwise the destination set on the
            // request stands for the finished file.
            DownloadManager.Request req = getRequest(id);
            return req == null ? null : shadowOf(req).getDestination();
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query)
        {
            // The cursor holds only the media type column, one row per id in the query's order; an
            // id with no entry in s_mediaTypes gets a null value.
            MatrixCursor c = new MatrixCursor(new String[] { DownloadManager.COLUMN_MEDIA_TYPE });
            for (long id : ((ShadowQuery)Shadow.extract(query)).getIds()) {
                c.addRow(new Object[] { s_mediaTypes.get(id) });
            }
            return c;
        }
    }

    Context m_app;
    ShadowApplication m_shadowApp;
    ShadowDownloadManager m_dm;
    File m_downloads;

    @Before
    public void setUp()
    {
        m_app = TestUtils.app();
        m_shadowApp = shadowOf((android.app.Application)m_app);
        m_dm = Shadow.extract(m_app.getSystemService(Context.DOWNLOAD_SERVICE));
        m_downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Created so that existing() can write files there before any download runs.
        m_downloads.mkdirs();
        EraDownloadManager.s_mediaTypes.clear();
    }

    long recordedId()
    {
        SharedPreferences sp = m_app.getSharedPreferences("download", 0);
        // Exactly one entry is expected, so a test that starts a second download clears the
        // preferences first.
        assertEquals(1, sp.getAll().size());
        // The key is the download id written as text.
        return Long.parseLong(sp.getAll().keySet().iterator().next());
    }

    File existing(String name, String content) throws Exception
    {
        File f = new File(m_downloads, name);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(content.getBytes("utf-8"));
        }
        return f;
    }

    @Test
    public void startDownloadEnqueuesAndRecordsTheId()
    {
        Utils.startDownload(m_app, "http://h/d/app.apk?from=lock", "");
        assertEquals(1, m_dm.getRequestCount());
        DownloadManager.Request req = m_dm.getRequest(recordedId());
        assertEquals("http://h/d/app.apk?from=lock", shadowOf(req).getUri().toString());
        // The file name is the last path segment of the URL with the query dropped, here
        // "app.apk".
        assertEquals(new File(m_downloads, "app.apk").getAbsolutePath(), shadowOf(req).getDestination().getPath());
        assertEquals("文件已添加到下载队列", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingDownloadIsReusedOnlyWhenItMatches() throws Exception
    {
        File apk = existing("app.apk", "apk bytes");
        // The hash of the file already there matches, so no request is queued and an install
        // intent for that file starts instead.
        Utils.startDownload(m_app, "http://h/app.apk", HashUtils.fileHashOrThrow(apk));
        assertEquals(0, m_dm.getRequestCount());
        Intent install = m_shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());

        // A different hash makes the old file count as stale: it is deleted, one request is queued
        // and nothing is started.
        Utils.startDownload(m_app, "http://h/app.apk", "0123456789ABCDEF0123456789ABCDEF");
        assertFalse(apk.exists());
        assertEquals(1, m_dm.getRequestCount());
        assertNull(m_shadowApp.getNextStartedActivity());

        // without a hash only a file that is not an apk counts as there
        existing("pic.jpg", "jpg bytes");
        Utils.startDownloadNoHashVerify(m_app, "http://h/pic.jpg");
        assertEquals(1, m_dm.getRequestCount());
        // pic.jpg already exists, so the request count stays at the 1 from the apk, and only the
        // toast reports it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文件已存在: "));
    }

    void broadcast(Intent it)
    {
        m_app.sendBroadcast(it);
        // Idling the looper lets the registered receiver run before the test checks what it
        // started.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void receiverOpensOnlyRecordedDownloads()
    {
        Utils.startDownload(m_app, "http://h/app.apk", "");
        long apkId = recordedId();
        // A successful status makes the receiver treat the download as finished.
        shadowOf(m_dm.getRequest(apkId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, apkId));
        Intent install = m_shadowApp.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/app.apk"));

        // Clearing leaves only the picture's id for recordedId to find.
        m_app.getSharedPreferences("download", 0).edit().clear().commit();
        Utils.startDownload(m_app, "http://h/pic.jpg", "");
        long picId = recordedId();
        shadowOf(m_dm.getRequest(picId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The view intent's type is taken from this media type, as the query returns it.
        EraDownloadManager.s_mediaTypes.put(picId, "image/jpeg");
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] { picId }));
        Intent view = m_shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());

        // the apk's id is no longer recorded
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, apkId));
        // The complete broadcast alone starts nothing, since the receiver skips ids it has not
        // recorded.
        assertNull(m_shadowApp.getNextStartedActivity());
    }
}
