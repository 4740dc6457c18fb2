package com.ey.performance.android.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset {
	
	/** Zero-based index of the PDF page to render. */
	public int pageIndex = 0;
	
	/**
	 * The caller supplies the page index, so the field's default of zero is always overwritten.
	 */
	public PdfAsset(Uri uri, int pageIndex, Dimension size) {
		super(uri, size);
		this.pageIndex = pageIndex;
	}
	
}
