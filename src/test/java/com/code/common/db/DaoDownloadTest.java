/*
 * Tests DaoDownload on a DbDownload table keyed by url. Inserts add fresh rows, and updates change
 * only a row that already exists. queryAll lists rows newest first, and inserting a url again
 * resets its row.
 */
package com.code.common.db;

import com.code.lockscreen.TestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DaoDownloadTest
{
    @Test
    public void rowsFollowInsertsAndUpdates()
    {
        // Each test run gets a fresh Robolectric app, so the table starts empty.
        DaoDownload dao = new DaoDownload(new DbDownload(TestUtils.app(), null));
        dao.insertByUrlOrDefault("http://h/a.apk");
        dao.insertByUrlOrDefault("http://h/b.apk");

        Download a = dao.queryItemByUrlOrNull("http://h/a.apk");
        assertEquals("http://h/a.apk", a.m_url);
        assertEquals(0, a.m_haveDownBytes);
        // A new row starts with no bytes, a total of -1 and not finished.
        assertEquals(-1, a.m_totalBytes);
        assertFalse(a.m_finished);

        dao.updateHaveDownBytesOrDefault("http://h/a.apk", 4096);
        // Both updates find their row by url, so they act on the same row.
        dao.updateFinishedOrDefault("http://h/a.apk", true);
        // an unknown url changes nothing and adds no row
        dao.updateHaveDownBytesOrDefault("http://h/none", 1);
        a = dao.queryItemByUrlOrNull("http://h/a.apk");
        assertEquals(4096, a.m_haveDownBytes);
        assertTrue(a.m_finished);
        assertNull(dao.queryItemByUrlOrNull("http://h/none"));

        ArrayList<Download> all = dao.queryAllOrDefault();
        assertEquals(2, all.size());
        // b was inserted after a, and the newest row comes first.
        assertEquals("http://h/b.apk", all.get(0).m_url);
        assertEquals("http://h/a.apk", all.get(1).m_url);

        // inserting a url again starts its row over
        dao.insertByUrlOrDefault("http://h/a.apk");
        // The reset clears the byte count that was set earlier.
        assertEquals(0, dao.queryItemByUrlOrNull("http://h/a.apk").m_haveDownBytes);
        // The re-inserted row is now the newest, so it moves to the front.
        assertEquals("http://h/a.apk", dao.queryAllOrDefault().get(0).m_url);
    }
}
