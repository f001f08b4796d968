/*
 * Implements every UpdateSDK method as an empty body, so update checks do nothing.
 */
package com.code.common.sdk;

import android.content.Context;

public class UpdateSDKDummy implements UpdateSDK {
    public void initConfig(final Context context) { ; }
    public void checkUpdate(final Context context) { ; }
    public void clearUpdateListener() { ; }
}
