/*
 * Opens the server's app page in a WebView: WebViewCode is bound to this activity, then the page
 * under the base url from NetUtils is loaded.
 */
package com.code.lockscreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.code.lockscreen.extract.WebViewCode;
import com.code.lockscreen.net.NetUtils;

/**
 * The apps page the lock screen opens: the server's web page in WebViewCode.
 */
public class AppActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_app);
        
        WebViewCode webViewCode = new WebViewCode();
        // init must come first, since m_webview is used on the next lines.
        webViewCode.init(this);
        
        String url = NetUtils.getServerUrl(this.getApplicationContext()) + "/app/index.html";
        webViewCode.m_webview.loadUrl(url);
    }
}
