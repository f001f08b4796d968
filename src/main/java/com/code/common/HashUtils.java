/*
 * MD5 helpers that turn the 16-byte digest into 32 uppercase hex characters, for a file's
 * contents, a string taken as UTF-8 bytes, or a byte array.
 */
package com.code.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    private static final String TAG = HashUtils.class.getSimpleName();

    static private final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Hashes the file in 2048-byte chunks; open and read failures propagate as IOException, and ""
     * comes back only when MD5 is unavailable.
     */
    public static String fileHashOrThrow(File someFILE) throws IOException {
        InputStream fis = null;
        try {
            fis = new FileInputStream(someFILE);
            BufferedInputStream bis = new BufferedInputStream(fis);
            byte[] buffer = new byte[2048];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while (true) {
                int length = bis.read(buffer);
                // read returns -1 at end of file; a non-empty buffer never yields 0.
                if (length <= 0) {
                    break;
                }
                md5.update(buffer, 0, length);
            }
            byte[] d = md5.digest();
            return toHexString(d);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeSilent(fis);
        }
        MyLog.e(TAG, "will not be here");
        return "";
    }

    /**
     * Falls back to "" on an encoding failure, while getHash(byte[]) falls back to null, so
     * callers of the two see different empty results.
     */
    public static String getHash(String str) {
        try {
            return getHash(str.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            MyLog.e(TAG, "will not be here!");
        }
        return "";
    }

    public static String getHash(byte[] bytes) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(bytes);
            byte[] d = mDigest.digest();
            return toHexString(d);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            MyLog.e(TAG, "will not be here!");
        }
        return null;
    }

    /**
     * Byte 0xA7 is promoted to the int 0xFFFFFFA7; masking with 0xf0 before the shift gives 0xA0
     * >>> 4 = 10, so 'A', and the low nibble gives '7', so "A7".
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    private HashUtils() {
    }
}
