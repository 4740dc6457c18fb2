package com.ey.performance.android.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector that reports to the central gesture listener.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

    public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
        super(context, listener);
    }
}
