/*
 * Runs TestDownloadActivity against a local TestHttpServer that sends 600000 bytes in 2 KiB pieces
 * with 20 ms pauses, so a download lasts long enough to watch and to pause. Each test works on row
 * 0, a row added in setUp that points at the local server, reads its on-screen status and buttons,
 * and then checks the saved file and the record that DbDownload keeps for the URL. waitUntil runs
 * the main looper while the transfer goes on in the background.
 */
package com.code.lockscreen;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.code.common.db.DaoDownload;
import com.code.common.db.DbDownload;
import com.code.common.db.Download;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TestDownloadActivityTest
{
    TestHttpServer m_server;
    /**
     * 600000 bytes make 293 pieces of at most 2048, so with 20 ms pauses the transfer takes about
     * 6 s, inside waitUntil's limit of about 10 s.
     */
    byte[] m_data = TestHttpServer.testData(600000);
    TestDownloadActivity m_act;
    ListView m_list;
    String m_url;

    @Before
    public void setUp() throws Exception
    {
        m_server = new TestHttpServer(TestHttpServer.fileHandler(m_data, 20));
        m_url = m_server.url("/files/loop.bin");
        m_act = Robolectric.buildActivity(TestDownloadActivity.class).setup().get();
        // the screen's own rows name outside hosts: this test downloads a row of its own
        m_act.m_adapter.m_toShowList.add(0, new TestDownloadActivity.DownData("loop", m_url));
        m_act.m_adapter.notifyDataSetChanged();
        m_list = (ListView)m_act.findViewById(R.id.list);
        // row() reads the list's first child, so the list must have laid out at least one row
        // before a test starts.
        TestUtils.waitUntil(() -> m_list.getChildCount() > 0);
    }

    @After
    public void tearDown()
    {
        m_server.stop();
    }

    View row(int id)
    {
        // Child 0 is the first row on screen, which is adapter row 0 only while the list is
        // scrolled to the top.
        return m_list.getChildAt(0).findViewById(id);
    }

    String status()
    {
        return ((TextView)row(R.id.status_text)).getText().toString();
    }

    Download record()
    {
        // A new DAO each call reads the record from the database as it stands now; the test
        // depends on it not being null.
        return new DaoDownload(new DbDownload(TestUtils.app(), null)).queryItemByUrlOrNull(m_url);
    }

    @Test
    public void downloadButtonSavesTheFileAndFinishesTheRow() throws Exception
    {
        row(R.id.down).performClick();
        TestUtils.waitUntil(() -> "下载成功".equals(status()));

        File saved = new File(Environment.getExternalStorageDirectory(), "loop.bin");
        assertArrayEquals(m_data, Files.readAllBytes(saved.toPath()));
        assertTrue(record().m_finished);
    }

    @Test
    public void rowStartedOffScreenShowsItsProgressOnceScrolledIn()
    {
        // the list shows rows 1 to 4 as the row's download starts, then row 0 again
        m_act.m_scrollListener.onScroll(m_list, 1, 3, 6);
        // The row's download starts while the listener has been told the row is off screen; the
        // second onScroll brings it back, and its status must still reach success.
        m_act.m_adapter.download(0);
        m_act.m_scrollListener.onScroll(m_list, 0, 3, 6);
        TestUtils.waitUntil(() -> "下载成功".equals(status()));
    }

    @Test
    public void pauseKeepsTheBytesAndDownloadResumesFromThem() throws Exception
    {
        row(R.id.down).performClick();
        // Waiting for both the pause button and stored bytes makes the pause land mid-transfer
        // with something already saved.
        TestUtils.waitUntil(() -> row(R.id.pause).getVisibility() == View.VISIBLE && record().m_haveDownBytes > 0);
        row(R.id.pause).performClick();
        // the row as the list binds it next, before the download has seen the stop
        View stopping = m_act.m_adapter.getView(0, null, m_list);
        assertEquals("正在暂停...", ((TextView)stopping.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.GONE, stopping.findViewById(R.id.pause).getVisibility());

        TestUtils.waitUntil(() -> row(R.id.down).getVisibility() == View.VISIBLE);
        // Once stopped, the status text is empty and the down button shows again.
        assertEquals("", status());
        long kept = record().m_haveDownBytes;
        // A count strictly between 0 and 600000 shows the pause came before the end; the second
        // click must then still yield the whole file byte for byte.
        assertTrue(kept > 0 && kept < m_data.length);

        row(R.id.down).performClick();
        TestUtils.waitUntil(() -> "下载成功".equals(status()));
        File saved = new File(Environment.getExternalStorageDirectory(), "loop.bin");
        assertArrayEquals(m_data, Files.readAllBytes(saved.toPath()));
        assertTrue(record().m_finished);
    }
}
