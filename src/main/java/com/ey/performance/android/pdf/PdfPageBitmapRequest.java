/*
 * Mutable parameters for one page render, where a pageNum of -1 and null rectangles mean unset.
 * Callers must fill srcRect and declaredSize before a MuPDF render, because it reads them without
 * null checks.
 */
package com.ey.performance.android.pdf;

import android.graphics.Rect;

import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.HorizontalJustification;
import com.ey.performance.android.foliomodel.ScalingBehavior;
import com.ey.performance.android.foliomodel.VerticalJustification;

/**
 * The PdfPageBitmapRequest class defines parameters of PdfDocument.getPageBitmap.
 */
public class PdfPageBitmapRequest {
    public String filePath            = null;
    public int pageNum                = -1;
    public double  zoomLevel          = 1;
    public double anchorZoomLevel     = 1;
    /**
     * MuPdfDocument sizes the bitmap to this rectangle and uses its left and top as the offset
     * within the page scaled by zoomLevel.
     */
    public Rect srcRect               = null;
    public Dimension declaredSize     = null;
    public Dimension windowSize       = null;
    public Rect viewportRect          = null;
    public boolean isOverlay          = false;
    public ScalingBehavior scalingBehavior  = null;
    public HorizontalJustification horizontalJustification 
                                      = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
