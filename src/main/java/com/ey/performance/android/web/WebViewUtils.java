/*
 * Configures a WebView for the viewer: DOM storage, web database and JavaScript on, and remote
 * content debugging tied to the app's debuggable flag.
 */
package com.ey.performance.android.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A set of central utility methods that are used in conjunction with {@link WebView}s.
 * 
 */
@Singleton
public class WebViewUtils {

	@Inject
	public WebViewUtils() {
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void applyViewerConfig(WebView webView) {
		webView.getSettings().setDomStorageEnabled(true);
		// Below API 19 the database path must be set explicitly, so it points at the app-private
		// "webdb" directory (mode 0).
		if( Build.VERSION.SDK_INT < 19 )
		{
			File webDatabasePath = webView.getContext().getDir("webdb", 0);
			webView.getSettings().setDatabasePath(webDatabasePath.getPath());
		}
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		if(Build.VERSION.SDK_INT >= 19)
		{
			// Debugging is enabled only when the application carries FLAG_DEBUGGABLE.
			boolean debuggable = (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			WebView.setWebContentsDebuggingEnabled(debuggable);
		}
	}
}
