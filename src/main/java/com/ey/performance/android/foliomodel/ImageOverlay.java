/*
 * Image overlay model with per-orientation assets, alignment, scaling and optional PDF thumbnails.
 */
package com.ey.performance.android.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay {
    public Asset portraitAsset;
    public Asset landscapeAsset;
    /**
     * Defaults are a transparent background with centered, unscaled placement; PDF content has a
     * separate background color that defaults to white.
     */
    public int backgroundColor = Color.TRANSPARENT;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
    public Asset portraitPdfThumbnail;
    public Asset landscapePdfThumbnail;
    public int pdfBackgroundColor = Color.WHITE;

    public ImageOverlay(String id)
    {
        super(id);
    }
}
