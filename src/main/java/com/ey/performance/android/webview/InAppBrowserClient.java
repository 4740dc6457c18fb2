/*
 * WebViewClient that loads every requested URL inside the same WebView instead of passing it
 * elsewhere.
 */
package com.ey.performance.android.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Redirects the browser into the WebView.
 */
public class InAppBrowserClient extends WebViewClient
{
	@Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // Loading explicitly and returning true keeps navigation in this view.
        webview.loadUrl(url);
        return true;
    }
}
