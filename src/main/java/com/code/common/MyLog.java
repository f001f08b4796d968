/*
 * Static logging wrappers that put a settable prefix in front of every Android log tag, plus td,
 * which shows tag and text as a short Toast.
 */
package com.code.common;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class MyLog {

    private static String s_tagPrefix = "";

    private static Context s_appContext;

    public static void setTagPrefix(String tagPrefix) {
        s_tagPrefix = tagPrefix;
    }

    public static void setAppContext(Context appContext) {
        s_appContext = appContext;
    }

    public static void d(String tag, String logText) {
        Log.d(s_tagPrefix+tag, logText);
    }

    public static void i(String tag, String logText) {
        Log.i(s_tagPrefix+tag, logText);
    }

    public static void w(String tag, String logText) {
        Log.w(s_tagPrefix+tag, logText);
    }

    public static void e(String tag, String logText) {
        Log.e(s_tagPrefix+tag, logText);
    }

    public static void td(String tag, String logText) {
        // Needs setAppContext first, and like any Toast it must be shown from a thread with a
        // Looper, usually the main thread.
        Toast.makeText(s_appContext, tag+": "+logText, Toast.LENGTH_SHORT).show();
    }
}
