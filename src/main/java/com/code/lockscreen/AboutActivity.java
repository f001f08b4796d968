/*
 * Shows the about screen and fills its version label from Utils.getVerNameOrEmpty after a fixed
 * prefix, so an empty version name leaves only the prefix.
 */
package com.code.lockscreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.code.lockscreen.app.Utils;

/**
 * Shows the app name and its version name.
 */
public class AboutActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before findViewById, or the version view is null.
        this.setContentView(R.layout.activity_about);
        
        TextView verView = (TextView)this.findViewById(R.id.version);
        verView.setText("版本: " + Utils.getVerNameOrEmpty(this.getApplicationContext()));
    }
}
