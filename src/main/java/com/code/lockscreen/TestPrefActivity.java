/*
 * Shows a settings screen built from the test_pref XML resource, using the platform
 * PreferenceActivity and nothing more.
 */
package com.code.lockscreen;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class TestPrefActivity extends PreferenceActivity
{
    @Override
    protected
    void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.test_pref);
    }
}
