/*
 * Exercises FileDownTask, and the FileDownManager reached through SavedData.s_fileDownManager,
 * against a local TestHttpServer. A Recorder listener logs callback names in order, samples the
 * manager's stored progress at the first progress call, and can cancel there. down() registers it,
 * starts a download with data tag 5, waits for onDownEnd, then unregisters it. The tests check the
 * saved file, status code, total bytes and fail type for whole, resumed, cancelled and refused
 * downloads.
 */
package com.code.lockscreen.app;

import com.code.common.FileDownTask;
import com.code.lockscreen.TestHttpServer;
import com.code.lockscreen.TestUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownManagerTest
{
    // FileDownTask.FailType values
    static final int NONE = 0;
    static final int NOT_SUCCESS_STATUS_CODE = 6;
    static final int CANCEL_BY_USER = 7;

    TestHttpServer m_server;

    @After
    public void tearDown()
    {
        m_server.stop();
    }

    /** Records the callbacks in order; optionally cancels on the first progress. */
    static class Recorder implements FileDownTask.Listener
    {
        /**
         * A synchronized list, since callbacks append to it while the test thread later reads it.
         */
        final List<String> m_events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * volatile, so waitUntil on the test thread sees the value as soon as onDownEnd sets it.
         */
        volatile FileDownTask m_ended;
        volatile boolean m_hookRan;
        boolean m_cancelOnProgress;
        /**
         * -1 means no progress call came, or the manager had no info for the URL at that moment.
         */
        float m_recordedProgress = -1;

        @Override
        public void onDownStart(FileDownTask task)
        {
            m_events.add("start");
            // The hook is installed at start; m_hookRan being true later shows it ran once the
            // download succeeded.
            task.setupToExecuteOnDownSuccess(t -> m_hookRan = true);
        }

        @Override
        public void onDownProgressStart(FileDownTask task)
        {
            m_events.add("progressStart");
        }

        @Override
        public void onDownProgress(FileDownTask task, float percent)
        {
            // Only the first call is recorded, so the list holds one "progress" however many
            // progress calls arrive.
            if (!m_events.contains("progress")) {
                m_events.add("progress");
                FileDownManager.DownInfo info = SavedData.s_fileDownManager.getDownInfoOrNull(task.getUrl());
                m_recordedProgress = info == null ? -1 : info.m_downProgress;
                if (m_cancelOnProgress) {
                    task.cancelDown();
                }
            }
        }

        @Override
        public void onDownEnd(FileDownTask task)
        {
            m_events.add("end");
            m_ended = task;
        }
    }

    Recorder down(String url, File out, boolean cancelOnProgress)
    {
        Recorder rec = new Recorder();
        rec.m_cancelOnProgress = cancelOnProgress;
        FileDownManager mgr = SavedData.s_fileDownManager;
        mgr.addListener(rec);
        // 5 is the data tag, read back later through getDataTag.
        mgr.down(5, url, out);
        TestUtils.waitUntil(() -> rec.m_ended != null);
        // Removing the listener keeps this Recorder from logging a later download in the same
        // test.
        mgr.removeListener(rec);
        return rec;
    }

    @Test
    public void managerRelaysCallbacksAndRecordsProgressPerUrl() throws Exception
    {
        byte[] data = TestHttpServer.testData(50000);
        m_server = new TestHttpServer(TestHttpServer.fileHandler(data, 0));
        File out = new File(TestUtils.app().getCacheDir(), "dir/file.bin");
        String url = m_server.url("/file.bin");

        Recorder rec = down(url, out, false);
        assertEquals("[start, progressStart, progress, end]", rec.m_events.toString());
        // A value strictly between 0 and 100 at the first progress call shows the manager stores
        // progress during the transfer, not only at the end.
        assertTrue(rec.m_recordedProgress > 0 && rec.m_recordedProgress < 100);
        assertEquals(100f, SavedData.s_fileDownManager.getDownInfoOrNull(url).m_downProgress, 0f);
        assertTrue(rec.m_ended.isSuccess());
        assertTrue(rec.m_hookRan);
        assertEquals(NONE, rec.m_ended.getFailType());
        assertEquals(5, rec.m_ended.getDataTag());
        assertEquals(50000, rec.m_ended.getTotalBytes());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void resumeWritesAfterTheSavedBytes() throws Exception
    {
        byte[] data = TestHttpServer.testData(50000);
        m_server = new TestHttpServer(TestHttpServer.fileHandler(data, 0));
        File out = new File(TestUtils.app().getCacheDir(), "file.bin");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // The first 20000 bytes are already on disk; with setupHaveDownBytes(20000) the task
            // asks from 20000, gets 206 with the other 30000, and must append them to make the
            // whole 50000.
            fos.write(data, 0, 20000);
        }

        Recorder rec = new Recorder();
        FileDownTask task = new FileDownTask(0, m_server.url("/file.bin"), out, rec, null);
        task.setupHaveDownBytes(20000);
        task.execute();
        TestUtils.waitUntil(() -> rec.m_ended != null);
        assertTrue(task.isSuccess());
        assertEquals(206, task.getStatusCode());
        assertEquals(50000, task.getTotalBytes());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void cancelAndStatusCodesEndWithoutSuccess() throws Exception
    {
        byte[] data = TestHttpServer.testData(200000);
        // One server serves three cases by path: "/same" answers 304 with no body, "/gone" answers
        // 500, and any other path streams 200000 bytes.
        m_server = new TestHttpServer(ex -> {
            if (ex.getRequestURI().getPath().equals("/same")) {
                TestHttpServer.send(ex, 304, new byte[0]);
            } else if (ex.getRequestURI().getPath().equals("/gone")) {
                TestHttpServer.send(ex, 500, new byte[0]);
            } else {
                TestHttpServer.fileHandler(data, 10).handle(ex);
            }
        });
        File out = new File(TestUtils.app().getCacheDir(), "file.bin");

        // 200000 bytes are 98 pieces with 10 ms pauses, so a cancel at the first progress call
        // ends the task long before the body is done.
        FileDownTask cancelled = down(m_server.url("/big"), out, true).m_ended;
        assertFalse(cancelled.isSuccess());
        assertEquals(CANCEL_BY_USER, cancelled.getFailType());

        FileDownTask notModified = down(m_server.url("/same"), out, false).m_ended;
        assertFalse(notModified.isSuccess());
        // A 304 ends without success yet with fail type NONE, while the 500 below gives
        // NOT_SUCCESS_STATUS_CODE.
        assertEquals(NONE, notModified.getFailType());
        assertEquals(304, notModified.getStatusCode());

        FileDownTask failed = down(m_server.url("/gone"), out, false).m_ended;
        assertFalse(failed.isSuccess());
        assertEquals(NOT_SUCCESS_STATUS_CODE, failed.getFailType());
    }
}
