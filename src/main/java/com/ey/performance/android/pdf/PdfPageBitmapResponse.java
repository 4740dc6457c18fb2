package com.ey.performance.android.pdf;

import android.graphics.Rect;

import com.ey.performance.android.image.RefCountedPdfBitmap;

/**
 * Result of a page render; status and pageNum start at -1, and the bitmap and crop box start null,
 * until filled in.
 */
public class PdfPageBitmapResponse {
    public int status                 = -1;
    public int pageNum                = -1;
    public RefCountedPdfBitmap refPdfBitmap
                                      = null;
    public Rect cropBox               = null;
}
