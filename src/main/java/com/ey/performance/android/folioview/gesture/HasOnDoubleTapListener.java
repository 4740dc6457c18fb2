package com.ey.performance.android.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that takes taps and double taps from the central gesture listener.
 */
public interface HasOnDoubleTapListener {
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
