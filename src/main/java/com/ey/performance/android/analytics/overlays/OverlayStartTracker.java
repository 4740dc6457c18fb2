package com.ey.performance.android.analytics.overlays;

import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.model.Article;

/**
 * {@link OverlayTracker} that tracks a single START event until the matching STOP event
 * has been tracked.
 *
 */
public class OverlayStartTracker extends OverlayTracker {
    /**
     * Set once a START event has been tracked and reset with the next STOP event.
     * Further START events are ignored while it is set, and a STOP event is only
     * tracked when a START event was tracked before.
     */
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType) {
        super(overlay,article,overlayType);
    }

    @Override
    public void trackStart(boolean isAutoStarted) {
        // A repeated START before the next STOP is dropped entirely, so the parent is not notified
        // of a user initiated start either.
        if (!_isStartAlreadyTracked) {
            _isStartAlreadyTracked = true;
            super.trackStart(isAutoStarted);
        }
    }

    @Override
    public void trackStop() {
        // A STOP without a prior START sends nothing.
        if (_isStartAlreadyTracked) {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    /**
     * Changes the flag without sending any event, which decides whether the next START or STOP is
     * sent.
     */
    public void setStartAlreadyTracked(boolean startAlreadyTracked) {
        _isStartAlreadyTracked = startAlreadyTracked;
    }
}
