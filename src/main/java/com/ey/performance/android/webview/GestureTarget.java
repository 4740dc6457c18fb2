package com.ey.performance.android.webview;

/**
 * Used to signal intended destination for gestures.
 * 
 * WebView, Central component or unknown.
 */
public enum GestureTarget {
	/**
	 * Declaration order fixes the ordinals, so reordering affects any ordinal-based use.
	 */
	WEBVIEW,
	CENTRAL,
	UNKNOWN
}
