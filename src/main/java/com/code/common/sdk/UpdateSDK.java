/*
 * Update service contract: configure, check for updates, clear the listener.
 */
package com.code.common.sdk;

import android.content.Context;

public interface UpdateSDK {
    void initConfig(final Context context);
    void checkUpdate(Context context);
    void clearUpdateListener();
}
