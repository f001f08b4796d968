package com.code.lockscreen.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilsTest
{
    @Test
    public void urlFileNameStopsAtTheQuery()
    {
        assertEquals("a.apk", Utils.getUrlFileNameOrEmpty("http://h/d/a.apk"));
        assertEquals("a.apk", Utils.getUrlFileNameOrEmpty("http://h/d/a.apk?x=1&y=2"));
        assertEquals("", Utils.getUrlFileNameOrEmpty("http://h/"));
        assertEquals("", Utils.getUrlFileNameOrEmpty("no-slash"));
        assertEquals("apk", Utils.getUrlSuffixOrEmpty("http://h/d/a.apk?x"));
    }

    @Test
    public void totalBytesIsTheLengthAfterTheSlash()
    {
        assertEquals(10000, Utils.getTotalBytes("bytes 4000-9999/10000", -1));
        assertEquals(2672723, Utils.getTotalBytes("bytes 281821-2672722/2672723", -1));
        assertEquals(-1, Utils.getTotalBytes("bytes 0-99/*", -1));
        assertEquals(-1, Utils.getTotalBytes("garbage", -1));
    }
}
