/*
 * Loads the address that GetPageTask stored in the static url just before starting this screen. A
 * plain WebViewClient keeps followed links inside the WebView instead of handing them to the
 * browser.
 */
package com.tools.netgel.blueway;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at url inside the app.
 */
public class WebActivity extends BlueWayBaseActivity {

    public static String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
