/*
 * Checks ParserUtils' two parsers against one {"hits":[...]} answer, read both as lock-screen ads
 * and as store items. A second test requires each parser to throw InvalidDataFail on four
 * malformed inputs.
 */
package com.code.lockscreen.net;

import com.code.common.InvalidDataFail;
import com.code.lockscreen.entity.LockScreenAd;
import com.code.lockscreen.entity.LockStoreItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ParserUtilsTest
{
    /**
     * The second hit has empty picture and thumbnail lists, so its image and thumbnail URLs come
     * out as empty strings rather than null.
     */
    static final String HITS = "{\"hits\":[{\"id\":\"1\",\"name\":\"一\",\"picList\":[\"http://h/p1.jpg\",\"http://h/p2.jpg\"],"
            + "\"thumbnailList\":[\"http://h/t1.jpg\"],\"download\":\"http://h/1.apk\",\"apkHash\":\"AB\"},"
            + "{\"id\":\"2\",\"name\":\"二\",\"picList\":[],\"thumbnailList\":[],\"download\":\"http://h/2.apk\",\"apkHash\":\"CD\"}]}";

    @Test
    public void parsesAdAndStoreLists() throws Exception
    {
        ArrayList<LockScreenAd> target = new ArrayList<LockScreenAd>();
        // A non-null target is filled and handed back as the same instance, not copied.
        ArrayList<LockScreenAd> ads = ParserUtils.parseLockScreenAdOrThrow(target, HITS);
        assertSame(target, ads);
        assertEquals(2, ads.size());
        assertEquals("1", ads.get(0).m_id);
        // The ad's image is the first entry of picList, as the store item's thumbnail below is the
        // first of thumbnailList.
        assertEquals("http://h/p1.jpg", ads.get(0).m_imgUrl);
        assertEquals("http://h/1.apk", ads.get(0).m_apkUrl);
        assertEquals("AB", ads.get(0).m_apkHash);
        assertEquals("", ads.get(1).m_imgUrl);

        // A null target still yields a two-item list, so the parser supplies its own list.
        ArrayList<LockStoreItem> items = ParserUtils.parseLockStoreListOrThrow(null, HITS);
        assertEquals(2, items.size());
        assertEquals(2, items.get(0).m_resType);
        assertEquals("一", items.get(0).m_name);
        assertEquals("http://h/t1.jpg", items.get(0).m_thumbUrl);
        assertEquals("http://h/1.apk", items.get(0).m_fileUrl);
        assertEquals("AB", items.get(0).m_fileHash);
        assertEquals("CD", items.get(1).m_fileHash);
        assertEquals("", items.get(1).m_thumbUrl);
    }

    @Test
    public void badJsonThrowsInvalidDataFail()
    {
        // The inputs are non-JSON text, a top-level array, an object without hits, and a hit with
        // only an id. The AssertionError from fail is not an InvalidDataFail, so a parser that
        // returns normally breaks the test.
        String[] bad = { "not json", "[1,2]", "{\"nohits\":[]}", "{\"hits\":[{\"id\":\"1\"}]}" };
        for (String json : bad) {
            try {
                ParserUtils.parseLockScreenAdOrThrow(null, json);
                fail("ad list: " + json);
            } catch (InvalidDataFail expected) {
            }
            try {
                ParserUtils.parseLockStoreListOrThrow(null, json);
                fail("store list: " + json);
            } catch (InvalidDataFail expected) {
            }
        }
    }
}
