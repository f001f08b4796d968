/*
 * Tests HttpUtil.doDownloadAsync against a local TestHttpServer: a full download, a resume from
 * bytes already on disk, and a pause followed by a resume. Recorder keeps what the DownInfo
 * listener reports, and download starts one transfer and blocks until onDownloadEnd arrives. A
 * pause is made by stopping the DownloadControl from inside the first progress callback. The
 * resume test writes a partial file first and passes its length as haveDownBytes. Each test builds
 * its own server, and tearDown stops it.
 */
package com.code.common;

import com.code.lockscreen.TestHttpServer;
import com.code.lockscreen.TestUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest
{
    /**
     * Set by each test before downloading, and stopped in tearDown.
     */
    TestHttpServer m_server;

    @After
    public void tearDown()
    {
        m_server.stop();
    }

    static class Recorder implements DownInfo.Listener
    {
        /**
         * These fields are volatile so that the polling in waitUntil sees values written on the
         * callback thread.
         */
        volatile DownInfo m_end;
        volatile int m_progressCount;
        /**
         * -1 means no progress update has come yet.
         */
        volatile float m_firstProgress = -1;
        DownloadControl m_stopOnFirstProgress;

        @Override
        public void onDownloadStart(DownInfo downInfo)
        {
        }

        @Override
        public void onProgressStart(DownInfo downInfo)
        {
        }

        @Override
        public void onProgressUpdate(DownInfo downInfo, float progress)
        {
            // The post-increment tests the old count, so only the very first update records its
            // value and may stop the transfer.
            if (m_progressCount++ == 0) {
                m_firstProgress = progress;
                if (m_stopOnFirstProgress != null) {
                    // Stopping here pauses the transfer after some, but not all, bytes are
                    // written.
                    m_stopOnFirstProgress.stop();
                }
            }
        }

        @Override
        public void onDownloadEnd(DownInfo downInfo)
        {
            m_end = downInfo;
        }
    }

    Recorder download(File out, long haveDownBytes, boolean stopOnFirstProgress)
    {
        Recorder rec = new Recorder();
        DownloadControl control = new DownloadControl();
        // The recorder gets the control only when a pause is wanted; otherwise nothing stops the
        // transfer and it runs to the end.
        rec.m_stopOnFirstProgress = stopOnFirstProgress ? control : null;
        // haveDownBytes is how many bytes the file already holds, so the transfer picks up from
        // there.
        new HttpUtil().doDownloadAsync(0, 1, m_server.url("/data.bin"), out,
                new DownInfo.ListenerProxy(rec), haveDownBytes, control);
        // onDownloadEnd fires for a pause as well as for success, so this wait ends in both cases.
        TestUtils.waitUntil(() -> rec.m_end != null);
        return rec;
    }

    @Test
    public void fullDownloadWritesTheWholeFile() throws Exception
    {
        byte[] data = TestHttpServer.testData(10000);
        m_server = new TestHttpServer(TestHttpServer.fileHandler(data, 0));
        // The sub folder is not created by the test, so a passing run shows the download makes
        // missing parent folders.
        File out = new File(TestUtils.app().getCacheDir(), "sub/data.bin");

        DownInfo info = download(out, 0, false).m_end;
        assertTrue(info.m_success);
        assertNull(info.failType);
        assertEquals(DownInfo.Status.DownEnd, info.m_status);
        assertEquals(10000, info.m_totalBytes);
        // 10000 of 10000 bytes gives 100 percent.
        assertEquals(100, info.getPercent());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void resumeTakesTotalFromContentRange() throws Exception
    {
        byte[] data = TestHttpServer.testData(10000);
        m_server = new TestHttpServer(TestHttpServer.fileHandler(data, 0));
        File out = new File(TestUtils.app().getCacheDir(), "data.bin");
        // Writes the first 4000 bytes, as an earlier stopped run would have left them.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(data, 0, 4000);
        }

        Recorder rec = download(out, 4000, false);
        assertTrue(rec.m_end.m_success);
        // "bytes 4000-9999/10000": the whole file is 10000 bytes, and progress counts from byte 4000
        assertEquals(10000, rec.m_end.m_totalBytes);
        // The bytes already held count toward progress, so even the first update is above 40: 4000
        // of 10000 is 40 percent before any new byte arrives.
        assertTrue(rec.m_firstProgress > 40);
        assertEquals(100, rec.m_end.getPercent());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void stopPausesKeepingBytesAndResumeCompletesTheFile() throws Exception
    {
        byte[] data = TestHttpServer.testData(200000);
        // A large file keeps the transfer from ending before the stop takes effect.
        m_server = new TestHttpServer(TestHttpServer.fileHandler(data, 10));
        File out = new File(TestUtils.app().getCacheDir(), "data.bin");

        DownInfo paused = download(out, 0, true).m_end;
        assertFalse(paused.m_success);
        assertEquals(DownInfo.FailType.UserPaused, paused.failType);
        // What the pause reports keeping must lie strictly between none and all.
        long kept = paused.m_haveDownBytes;
        assertTrue(kept > 0 && kept < data.length);
        // The file holds exactly the reported prefix, so resuming from kept appends the rest with
        // no gap or overlap.
        assertArrayEquals(Arrays.copyOf(data, (int)kept), Files.readAllBytes(out.toPath()));

        // The second run starts from the paused file and its byte count.
        DownInfo resumed = download(out, kept, false).m_end;
        assertTrue(resumed.m_success);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }
}
