package com.ey.performance.android.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.UriUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * Provides JavaScript callbacks into web content. These callbacks are invoked by JavaScript fragments that are injected
 * into the web content.
 * <p>
 * Touch events discovered in the HTML content are passed into the Android code via the functions defined here and
 * forwarded to the {@link JavascriptEventHandler}.
 */
public class DpsWebViewJavascriptInterface
{
	private String _webOverlayId;

	@Inject
	NavigationController _navigationController;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	@Inject
	ThreadUtils _threadUtils;
	
	private JavascriptEventHandler _handler;

	public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String overlayId)
	{
		// Injection happens before the null check, so the graph must be ready even for a call that
		// then throws.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		if(handler == null)
		{
			throw new IllegalArgumentException("Handler cannot be null.");
		}

		_handler = handler;
		// overlayId may be null. It is only passed on for analytics when an external URI is
		// handled.
		_webOverlayId = overlayId;
	}

	/**
	 * JS callback invoked by WebView to open uri in a new window.
	 *
	 * {@code navto} and {@code goto} URIs are handled on the UI thread, file and http URIs are handed to the
	 * navigation controller and any other URI to the external intent handler.
	 */
	@JavascriptInterface
	public void openInNewWindow(String uriString)
	{
		// Null or empty strings are ignored without logging.
		if (Strings.isNullOrEmpty(uriString))
		{
			return;
		}

		DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", uriString);

		final Uri uri = Uri.parse(uriString);

		if("navto".equalsIgnoreCase(uri.getScheme())) 
		{
			// JavaScript interface methods run on a WebView background thread, so navto and goto
			// navigation is posted to the UI thread.
			_threadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					_navigationController.handleNavToUri(uri);
				}
			});
		}
		else if("goto".equalsIgnoreCase(uri.getScheme())) 
		{
			_threadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					_navigationController.handleGoToUri(uri);
				}
			});
		}
		else if(UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri))
		{
			// Unlike navto/goto, this call runs directly on the calling bridge thread, with true
			// passed as the second argument.
			_navigationController.handleUri(uri,true);			
		}
		else
		{
			// The overlay id and WEBVIEW type go along for analytics. A false return means no
			// activity could handle the URI, and this is only logged.
			if(!_externalIntentHandler.handleUriWithAnalytics(uri,_webOverlayId,OverlayType.WEBVIEW)) 
			{
				DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uriString);
			}
		}
	}

	/**
	 * JS callback invoked by WebView as touch events occur within HTML content.
	 * <p>
	 * The event is logged and forwarded to the {@link JavascriptEventHandler}.
	 *
	 * @param isConsumed - whether the JavaScript side consumed the event
	 */
	@JavascriptInterface
	public void jsEvent(String eventType, int scrollY, int scrollYFull, int scrollX, int scrollXFull, boolean isConsumed)
	{
		// The log shows only the vertical positions, but scrollX and scrollXFull are still
		// forwarded.
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", 
				eventType, scrollY, scrollYFull, isConsumed);
		
		_handler.onJSEvent(eventType, scrollY, scrollYFull,scrollX,scrollXFull,isConsumed);
	}

	/**
	 * Called from injected script. The answer comes entirely from the handler.
	 */
	@JavascriptInterface
	public boolean api15CanScroll(int height, int scrollX, int scrollY, int orientation) {
		return _handler.canScroll(height, scrollX, scrollY, orientation);
	}
}
