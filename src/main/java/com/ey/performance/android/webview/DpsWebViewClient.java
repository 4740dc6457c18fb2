/*
 * WebViewClient that filters link navigation and injects bridge scripts into each loaded page.
 * Unresolvable links are blocked and navto and goto links go to the NavigationController. Every
 * page other than about:blank gets the early event bridge when it starts and three more asset
 * scripts when it finishes. The scripts are read from assets and run through loadUrl or
 * evaluateJavascript depending on the API level.
 */
package com.ey.performance.android.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.UriUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

/**
 * A custom {@link WebViewClient}
 * 
 */
public class DpsWebViewClient extends WebViewClient {

	/**
	 * Checked by UriUtils when deciding whether a link can be resolved.
	 */
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	NavigationController _navigationController;

	/**
	 * Built with new rather than by Dagger, so it injects its own fields from the application
	 * graph.
	 */
	public DpsWebViewClient() {
		MainApplication application = (MainApplication) MainApplication.getAppContext();
		application.getApplicationGraph().inject(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Triggered by explicit user interaction. For example, clicking on a link triggers this.
	 * 
	 * DPS custom URI actions resolved: {@code navto} and {@code goto}.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);

		// unresolvable URIs are blocked, custom DPS scheme actions ({@code navto} or {@code goto}) are handled here,
		// any other URI is loaded by the WebView
		if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
			// Returning true here keeps the WebView from loading the URI at all.
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
		} else if ("navto".equalsIgnoreCase(uri.getScheme())) {
			_navigationController.handleNavToUri(uri);
		} else if ("goto".equalsIgnoreCase(uri.getScheme())) {
			_navigationController.handleGoToUri(uri);
		} else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
			// False hands the URI back to the WebView to load normally.
			return false;
		}

		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The empty about:blank page gets no bridge script.
		if (!url.equals("about:blank")) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
			injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
		// On real pages the event bridge runs first, with its placeholder replaced by "true" below
		// API 16 (API 15) and "false" from API 16 up. The DOM-walking and window.open scripts
		// follow, and then the view is notified.
		if (!url.equals("about:blank")) {

			// Load Javascript
			injectJavascript(view, readFile(view, "webview/adobe_event_bridge.js").replace("VALUE_FROM_JAVA__IS_API_15",
					Boolean.toString(Build.VERSION.SDK_INT < 16)));

			String scrollJs = readFile(view, "webview/adobedps_walk_dom_elements.js");
			injectJavascript(view, scrollJs);

			
			// Replace the window.open JS in the DOM
			String newWindowsJs = readFile(view, "webview/adobedps_new_windows.js");
			injectJavascript(view, newWindowsJs);

			((DpsAbstractWebView) view).onPageFinished();
		}
	}

	@SuppressLint("NewApi")
	private void injectJavascript(WebView view, String js) {
		// evaluateJavascript exists only from API 19, so older devices run the script as a
		// javascript: URL.
		if (Build.VERSION.SDK_INT < 19) {
			view.loadUrl("javascript:"+js);
		}
		else {
			// The null callback discards the script's result.
			view.evaluateJavascript(js, null);
		}
	}
	
	/**
	 * Reads a bundled asset into a UTF-8 string; on an IOException it logs and returns null, and
	 * the Closer always closes the stream.
	 */
	private String readFile(WebView view, String fileName) {
		Closer closer = Closer.create();
		try {
			InputStream webviewJSIS = closer.register(view.getContext().getAssets().open(fileName));
			return CharStreams.toString(new InputStreamReader(webviewJSIS, Charsets.UTF_8));
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", fileName);
		} finally {
			try {
				// Errors while closing are ignored because the content has already been read or
				// the failure logged.
				closer.close();
			} catch (IOException e) {}
		}
		
		return null;
	}
}
