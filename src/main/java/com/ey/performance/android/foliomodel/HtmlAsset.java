/*
 * Asset subtype that only forwards its URI and size to the base constructor.
 */
package com.ey.performance.android.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {
	
	public HtmlAsset(Uri uri, Dimension size) {
		super(uri, size);
	}
	
}
