/*
 * Static stream helpers. One closes any Closeable and never lets a close failure reach the caller.
 * The other reads a whole file into a string in a given charset, closing its stream through the
 * first helper.
 */
package com.code.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

    /**
     * Closes streams, readers and files, ignoring null and any failure while closing.
     */
    public static void closeSilent(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A failed close is only printed, so the caller never learns of it.
                e.printStackTrace();
            }
        }
    }

    public static String readStrOrThrow(File someFILE, String charset) throws IOException {
        InputStream fis = null;
        try {
            // If the file is missing this throws before fis is set, and closeSilent then skips the
            // null.
            fis = new FileInputStream(someFILE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int length;
            // read returns -1 only at end of file; each chunk is copied by its real length, which
            // may be less than 2048.
            while (-1 != (length = fis.read(buffer))) {
                baos.write(buffer, 0, length);
            }
            // Decoding runs once over all bytes, so a multi-byte character split between two reads
            // still decodes whole; an unknown charset name throws UnsupportedEncodingException.
            return baos.toString(charset);
        } finally {
            closeSilent(fis);
        }
    }

    private IoUtils() {
    }
}
