package com.ey.performance.android.analytics.overlays;

/**
 * Gives access to the tracker that sends this overlay's analytics events.
 */
public interface ITrackableOverlay {
    /**
     *@return the {@link com.ey.performance.android.analytics.overlays.OverlayTracker} logic
     * component from this overlay
     */
    OverlayTracker getTracker();
}
