package com.ey.performance.android.analytics.overlays.monitors;

import com.ey.performance.android.analytics.AnalyticsEventHelper;
import com.ey.performance.android.analytics.TrackEvent;
import com.ey.performance.android.analytics.TrackEventType;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.signal.Signal;

/**
 * {@link OverlayStopMonitor} specifically implemented for tracking Video Started/Stopped Events
 *
 */
public class VideoOverlayMonitor extends  OverlayStopMonitor {
    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    // copies the engagement type of a monitored video start event onto the given event
    public TrackEvent updateEventFromStart(TrackEvent event) {
        // Only VIDEO events with a cached start are changed; all other events come back unchanged,
        // as the same instance.
        if (event.overlayType == OverlayType.VIDEO) {

            if (_overlayStartEvents.containsKey(event.overlayName)) {
                TrackEvent videoStartEvent = _overlayStartEvents.get(event.overlayName);
                event.engagementType = videoStartEvent.engagementType;
            }
        }

        return event;
    }

    /**
     * Returns the cached start event of the given video overlay updated with the given event type,
     * or null if no start event was monitored for it.
     */
    public TrackEvent getMilestoneVideoEvent(String videoOverlayName, TrackEventType eventTypeToUpdateWith) {

        TrackEvent videoEvent = null;

        if (_overlayStartEvents.containsKey(videoOverlayName)) {
            // The cached start event is changed in place and stays in the map, so later milestones
            // and the final stop reuse it with its type replaced again.
            videoEvent = _overlayStartEvents.get(videoOverlayName);

            // replace the event types of the cached start event with the milestone type
            videoEvent.eventTypes.clear();
            videoEvent.eventTypes.add(eventTypeToUpdateWith);

            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(videoEvent, videoEvent);

        } else {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", videoOverlayName);
        }

        // Null when no start was monitored, so callers must check before dispatching.
        return videoEvent;
    }
}
