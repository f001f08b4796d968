// Stand-in for the Umeng analytics SDK, which reports to an outside host that no run here may
// reach: it only logs what the app reports.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume: " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause: " + context.getClass().getSimpleName());
    }

    /**
     * This only logs, whereas the Umeng SDK records the event and uploads it.
     */
    public static void onEventValue(Context context, String eventId, Map<String, String> attrs, int value) {
        Log.d(TAG, "event: " + eventId + ", attrs: " + attrs + ", value: " + value);
    }
}
