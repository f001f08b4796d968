// Stand-in for the Umeng update service, which is not served: every check answers "no update"
// (status 1). The answer is delivered later on the main looper, since callers set the listener
// after calling update().
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    public static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener s_listener;

    public static void update(Context context) {
        // No server is asked; the real agent's answer varies.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (s_listener != null) {
                    s_listener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            }
        });
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        s_listener = listener;
    }
}
