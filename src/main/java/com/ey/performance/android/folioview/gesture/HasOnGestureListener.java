package com.ey.performance.android.folioview.gesture;

/**
 * A view that takes gestures from the central gesture listener.
 */
public interface HasOnGestureListener {
    OnGestureListener getOnGestureListener();
}
