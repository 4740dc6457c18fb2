package com.ey.performance.android;

/**
 * Shows the web page named by the "url" extra (opened from the JavaScript dialog service). It is the in-app
 * browser screen under its own name: the browser fragment reads the same extra.
 */
public class WebViewActivity extends InAppBrowserActivity {
}
