package com.ey.performance.android.analytics.overlays;

import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.model.Article;

/**
 * Video Overlay Tracker that has specific Start/Stop/Resume/Pause Events
 *
 */
public class VideoOverlayTracker extends OverlayTracker {
    private boolean _shouldSendVideoStart;

    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
        // only the first video start after creation or after a stop is tracked
        _shouldSendVideoStart = true;
    }

    /**
     * Unlike trackStart, the video events ignore _ownTrackingEnabled and never notify the parent
     * tracker.
     */
    public void trackVideoStart(int mediaLength, int mediaPosition) {
        // repeated start notifications are ignored until the next video stop
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(
                    _overlayName, _stackIndex, _screenIndex, mediaPosition, mediaLength);
        }
    }

    /**
     * Always sends the stop, even without a preceding start, and arms the next trackVideoStart.
     */
    public void trackVideoStop(int startPosition) {
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(
                _overlayName, _stackIndex, _screenIndex, startPosition);
    }

    /**
     * Pause and resume are not gated by start state; every call sends an event.
     */
    public void trackVideoPause(int currentPosition) {
        _trackerService.trackFolioVideoOverlayPaused(
                _overlayName, _stackIndex, _screenIndex, currentPosition);
    }

    public void trackVideoResume(int currentPosition) {
        _trackerService.trackFolioVideoOverlayResumed(
                _overlayName, _stackIndex, _screenIndex, currentPosition);
    }

}
