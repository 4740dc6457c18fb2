/*
 * Extends the overlay stop monitor so an audio overlay also yields an AUDIO_STARTED event when it
 * first becomes monitored, and an AUDIO_STOPPED event once its stop has been dispatched. Each is a
 * duplicate of the cached start event, sent to the same handler right after the base class has
 * handled the original.
 */
package com.ey.performance.android.analytics.overlays.monitors;

import com.ey.performance.android.analytics.TrackEvent;
import com.ey.performance.android.analytics.TrackEventType;
import com.ey.performance.android.signal.Signal;

/**
 * {@link OverlayStopMonitor} specifically implemented for tracking Audio Started/Stopped Events
 *
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {
    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent event) {
        // Read before super caches the event, because afterwards the name is always monitored; a
        // repeated start therefore sends no second AUDIO_STARTED.
        boolean shouldDispatchIfStartNotAlreadyMonitored = !isOverlayMonitored(event.overlayName);

        super.monitorOverlayStarted(event);

        if (shouldDispatchIfStartNotAlreadyMonitored) {
            TrackEvent audioStartEvent =
                    TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(audioStartEvent);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String overlayId, TrackEvent stopEvent) {
        // keep a reference to the start event before the base class removes it
        TrackEvent startEvent = _overlayStartEvents.get(overlayId);

        super.dispatchOverlayStoppedEvent(overlayId, stopEvent);

        if (startEvent != null) {
            TrackEvent audioStopEvent =
                    TrackEvent.duplicateEventWithAllProperties(startEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioStopEvent);
        }
    }
}
