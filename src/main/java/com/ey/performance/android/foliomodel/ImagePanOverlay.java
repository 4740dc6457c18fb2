/*
 * Pannable image overlay model with per-orientation assets, an anchor point defaulting to (0.5,
 * 0.5), and per-orientation initial viewports that start null.
 */
package com.ey.performance.android.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
    public Asset portraitAsset;
    public Asset landscapeAsset;
    public PointF anchorPoint = new PointF( .5f, .5f );
    public Rect portraitInitialViewport;
    public Rect landscapeInitialViewport;

    public ImagePanOverlay(String id)
    {
        super(id);
    }
}
