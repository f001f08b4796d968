/*
 * Checks that HashUtils gives MD5 as 32 uppercase hex digits for a short string and the empty
 * string. It also checks that a file's hash matches the hash of the same text held as a string.
 */
package com.code.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest
{
    @Test
    public void md5OfStringsAndFilesIsUppercaseHex() throws Exception
    {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", HashUtils.getHash("abc"));
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", HashUtils.getHash(""));

        File f = File.createTempFile("hash", ".bin");
        try (FileOutputStream fos = new FileOutputStream(f)) {
            // more than one 2 KiB read
            for (int i = 0; i < 1000; i++) {
                // Each write adds 3 bytes, 3000 in all.
                fos.write("abc".getBytes("utf-8"));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            sb.append("abc");
        }
        // The ASCII text gives the same bytes in the file as in the string, so the two hashes must
        // match whatever chunking the file read uses.
        assertEquals(HashUtils.getHash(sb.toString()), HashUtils.fileHashOrThrow(f));
        // The temp file is removed only when the asserts pass; a failure leaves it behind.
        f.delete();
    }
}
