// Stand-in for the Umeng online config service, which is not served: it holds no parameters, so
// every key reads as empty.
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {
    private static final OnlineConfigAgent s_instance = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return s_instance;
    }

    public String getConfigParams(Context context, String key) {
        // This is always empty, whereas the real agent returns fetched values.
        return "";
    }
}
