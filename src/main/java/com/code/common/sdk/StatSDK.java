/*
 * Contract for a statistics service: setup, pause and resume hooks, error reports as text or
 * Throwable, config lookup by key, and a process-kill hook.
 */
package com.code.common.sdk;

import android.content.Context;

public interface StatSDK {
    void initConfig(final Context context);
    void onPause(final Context context);
    void onResume(final Context context);
    void reportError(final Context context, final String log);
    void reportError(final Context context, final Throwable error);

    String getConfigParams(final Context context, final String key);
    void onKillProcess(final Context context);
}
