package com.ey.performance.android.analytics.overlays.monitors;

import com.ey.performance.android.analytics.AnalyticsEventHelper;
import com.ey.performance.android.analytics.EngagementType;
import com.ey.performance.android.analytics.TrackEvent;
import com.ey.performance.android.analytics.TrackEventType;
import com.ey.performance.android.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/**
 * Event Monitor that keeps track of overlay started events so that once the companion
 * STOPPED events are reached the cached start event can be dispatched as a stop event.
 *
 */
public class OverlayStopMonitor {
    protected Signal.Handler<TrackEvent> _handler;

    /**
     * Map of the Start Events of the monitored overlays, keyed by overlay name.
     */
    protected Map<String, TrackEvent> _overlayStartEvents;

    /**
     * Id of the overlay whose stop event is currently being dispatched from
     * {@link OverlayStopMonitor#dispatchOverlayStoppedEvent(String, com.ey.performance.android.analytics.TrackEvent)},
     * null otherwise. Used by {@link OverlayStopMonitor#shouldSendOverlayStop(String)}.
     */
    private String _currentOverlayBeingStopped;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        _handler = handler;
        _overlayStartEvents = new HashMap<>();
    }

    public boolean isOverlayMonitored(String overlayId) {
        return _overlayStartEvents.containsKey(overlayId);
    }

    /**
     * True only while the handler runs inside dispatchOverlayStoppedEvent for this id; a null id
     * always gives false.
     */
    public boolean shouldSendOverlayStop(String overlayId) {
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayId);
    }

    /**
     * Finalize all of the registered Overlay Start Events sending a stop event for all of them.
     */
    public void dispatchOverlayStoppedEvents(TrackEvent stopEvent) {
        // The keys are copied first because each dispatch removes its entry, and removing while
        // iterating the live key set would throw ConcurrentModificationException.
        String[] overlayIds =
                _overlayStartEvents.keySet().toArray(new String[0]);

        for (String overlayId : overlayIds) {

            // Every overlay takes network and orientation from the same stopEvent.
            dispatchOverlayStoppedEvent(overlayId, stopEvent);
        }
    }

    public void monitorOverlayStarted(final TrackEvent event) {
        // A second START for a monitored overlay is ignored, so the first start event and its
        // engagement type are kept until the stop.
        if (!isOverlayMonitored(event.overlayName)) {
            _overlayStartEvents.put(event.overlayName, event);
        }
    }

    public void monitorOverlayStopped(final TrackEvent stopEvent) {
        // only stop monitored overlays
        if (isOverlayMonitored(stopEvent.overlayName)) {

            dispatchOverlayStoppedEvent(stopEvent.overlayName, stopEvent);
        }
    }

    /**
     * For the given overlay id, turn the cached START event into a STOP event, take the network
     * and orientation from "stopEvent" and dispatch it to the handler.
     */
    protected void dispatchOverlayStoppedEvent(String overlayId, TrackEvent stopEvent) {

        // only stop monitored overlays
        TrackEvent overlayStartEvent = _overlayStartEvents.get(overlayId);

        if (overlayStartEvent != null) {

            // replace the event types of the cached start event with the stop type
            overlayStartEvent.eventTypes.clear();
            // The cached object itself is mutated and dispatched, so any holder of this start
            // event now sees FOLIO_OVERLAY_STOP.
            overlayStartEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

            // update network and orientation of the stop signal for the cached start event
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(overlayStartEvent, stopEvent);

            // remove it from the start event map
            _overlayStartEvents.remove(overlayId);

            // mark this overlay as the one currently stopping while the event is dispatched
            _currentOverlayBeingStopped = overlayId;

            // The entry is removed and the flag set before dispatch, so a handler calling back
            // into this monitor sees the overlay as unmonitored and shouldSendOverlayStop as true.
            _handler.onDispatch(overlayStartEvent);

            // return current overlay being stopped to inactive state
            _currentOverlayBeingStopped = null;
        }
    }

    /**
     * Null when no start is cached, including after the overlay's stop was dispatched.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(String triggeringOverlayId) {
        TrackEvent overlayStartEvent = _overlayStartEvents.get(triggeringOverlayId);
        return overlayStartEvent != null ? overlayStartEvent.engagementType : null;
    }
}
