/*
 * Tracks how long overlays stay visible and sends their stop events through one shared handler.
 * initWithHandler must run before any other call: it stores the handler and builds one monitor
 * each for slideshow, video, scrollable frame, web, image sequence and audio overlays. It also
 * makes a list for hyperlinks, which have only start events. Start, stop and query calls are
 * routed by overlay type to the matching monitor. Content-view, app-close and activity-finishing
 * calls flush open overlays when the reader's folio position changes or ends.
 */
package com.ey.performance.android.analytics;

import com.ey.performance.android.analytics.overlays.monitors.AudioOverlayMonitor;
import com.ey.performance.android.analytics.overlays.monitors.OverlayStopMonitor;
import com.ey.performance.android.analytics.overlays.monitors.VideoOverlayMonitor;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.signal.Signal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * helper class to track visibility periods for overlays
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {

	// overlay types that only use an OVERLAY_START event
	private List<TrackEvent> _startOnlyOverlayEvents;

	/**
	 * Slideshow tracker; like the other monitor fields it stays null until initWithHandler runs,
	 * so routing calls made earlier throw NullPointerException.
	 */
	private OverlayStopMonitor _slideshowMonitor;
	private VideoOverlayMonitor _videoMonitor;

	private OverlayStopMonitor _scrollableFrameMonitor;
	private OverlayStopMonitor _webMonitor;
	private OverlayStopMonitor _imageSequenceMonitor;
	/**
	 * Declared as OverlayStopMonitor but assigned an AudioOverlayMonitor in initWithHandler.
	 */
	private OverlayStopMonitor _audioMonitor;
	
	/**
	 * Receives every stop event sent from here; a non-null value also marks the monitor as
	 * initialised.
	 */
	private Signal.Handler<TrackEvent> _handler = null;

	/**
	 * Last known folio, stack and screen; all ids start null, and a fresh instance replaces it on
	 * app close or activity finish.
	 */
	private FolioPosition _currentPosition = new FolioPosition();
	
	@Inject
	public AnalyticsOverlayTrackingMonitor() {
	}
	
	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		// Repeated calls are ignored, so the first handler stays and monitors already holding open
		// overlays are not replaced.
		if( _handler != null ) return;
		
		_handler = handler;
		_startOnlyOverlayEvents = new LinkedList<TrackEvent>();
		_slideshowMonitor = new OverlayStopMonitor(_handler);
		_videoMonitor = new VideoOverlayMonitor(_handler);
		_scrollableFrameMonitor = new OverlayStopMonitor(_handler);
		_webMonitor = new OverlayStopMonitor(_handler);
		_imageSequenceMonitor = new OverlayStopMonitor(_handler);
		_audioMonitor = new AudioOverlayMonitor(_handler);
	}

	public VideoOverlayMonitor getVideoOverlayMonitor() {
		return _videoMonitor;
	}

	/**
	 * care for general overlay dispatch
	 * @param overlayStartEvent a TrackEvent of type TrackEventType.FOLIO_OVERLAY_START
	 */
	public void monitorOverlayStarted(TrackEvent overlayStartEvent) {
		// Fills the position only when it is empty, so a later content view for the same stack is
		// not treated as a move that would flush this overlay at once.
		_currentPosition.setPositionIfNeeded(overlayStartEvent);  // just in case, an overlay was dispatched first

		switch (overlayStartEvent.overlayType) {
		case HYPERLINK:
			// Hyperlinks get no stop event of their own; the start event is kept here and later
			// resent as a stop by dispatchOverlayStoppedEvents.
			_startOnlyOverlayEvents.add(overlayStartEvent);
			break;
		case VIDEO:
			_videoMonitor.monitorOverlayStarted(overlayStartEvent);
			break;
		case SLIDESHOW:
			_slideshowMonitor.monitorOverlayStarted(overlayStartEvent);
			break;
		case SCROLLABLE_FRAME:
			_scrollableFrameMonitor.monitorOverlayStarted(overlayStartEvent);
			break;
		case WEBVIEW:
			_webMonitor.monitorOverlayStarted(overlayStartEvent);
			break;
		case IMAGE_SEQUENCE:
			_imageSequenceMonitor.monitorOverlayStarted(overlayStartEvent);
			break;
		case AUDIO:
			_audioMonitor.monitorOverlayStarted(overlayStartEvent);
			break;
		// Other overlay types are not tracked.
		default:
			break;
		}
	}
	
	/**
	 * care for general overlay dispatch
	 * @param overlayStopEvent a TrackEvent of type TrackEventType.FOLIO_OVERLAY_STOP
	 */
	public void monitorOverlayStopped(TrackEvent overlayStopEvent) {
		// HYPERLINK falls to the default here, so held hyperlink entries end only in the bulk
		// flush.
		switch (overlayStopEvent.overlayType) {
		case VIDEO:
			_videoMonitor.monitorOverlayStopped(overlayStopEvent);
			break;

		case SLIDESHOW:
			_slideshowMonitor.monitorOverlayStopped(overlayStopEvent);
			break;
		case SCROLLABLE_FRAME:
			_scrollableFrameMonitor.monitorOverlayStopped(overlayStopEvent);
			break;
		case WEBVIEW:
			_webMonitor.monitorOverlayStopped(overlayStopEvent);
			break;
		case IMAGE_SEQUENCE:
			_imageSequenceMonitor.monitorOverlayStopped(overlayStopEvent);
			break;
		case AUDIO:
			_audioMonitor.monitorOverlayStopped(overlayStopEvent);
			break;
		default:
			break;
		}
	}

	/**
	 * dispatches stop events for all monitored overlays when the stack changes,
	 * or when the screen changes in a horizontal layout
	 * @param contentTrackEvent
	 */
	public void monitorContentView(TrackEvent contentTrackEvent) {
		// Example: stored stack A, screen 1; a view of stack B flushes and moves the position.
		// This is also true for the first view after a reset, because the stored ids are null and
		// equals(null) is false.
		if( ! _currentPosition.isSameStackAs(contentTrackEvent) ) {
			dispatchOverlayStoppedEvents(contentTrackEvent);
			_currentPosition.setPositionFrom(contentTrackEvent);
		}
		else if( contentTrackEvent.folioLayoutType == LayoutType.HORIZONTAL && ! _currentPosition.isSameScreenAs(contentTrackEvent) ) {
			dispatchOverlayStoppedEvents(contentTrackEvent);
			_currentPosition.setPositionFrom(contentTrackEvent);
		}
	}

	/**
	 * Flushes open overlays and clears the position, so the next content view counts as a new
	 * stack.
	 */
	public void monitorAppClose(TrackEvent rawEvent) {
		dispatchOverlayStoppedEvents(rawEvent);
		_currentPosition = new FolioPosition();
	}
	
	/**
	 * 
	 * @param rawEvent - an activity is finishing
	 */
	public void monitorFolioActivityIsFinishing(TrackEvent rawEvent) {
		dispatchOverlayStoppedEvents(rawEvent);
		_currentPosition = new FolioPosition();
	}

	/**
	 * Hyperlink start events are changed in place into stop events: their event types are replaced
	 * by FOLIO_OVERLAY_STOP, and network and orientation are refreshed from the given event before
	 * dispatch.
	 */
	private void dispatchOverlayStoppedEvents(TrackEvent contentTrackEvent) {
		
		for( TrackEvent overlayStartEvent : _startOnlyOverlayEvents ) {
			overlayStartEvent.eventTypes.clear();
			overlayStartEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(overlayStartEvent, contentTrackEvent);
			_handler.onDispatch(overlayStartEvent);
		}
		// Cleared after the loop rather than inside it, so the list is not modified while it is
		// being iterated.
		_startOnlyOverlayEvents.clear();
		// Each of these five monitors flushes its own open overlays against the same content
		// event.
		_slideshowMonitor.dispatchOverlayStoppedEvents(contentTrackEvent);
		_scrollableFrameMonitor.dispatchOverlayStoppedEvents(contentTrackEvent);
		_webMonitor.dispatchOverlayStoppedEvents(contentTrackEvent);
		_imageSequenceMonitor.dispatchOverlayStoppedEvents(contentTrackEvent);
		_audioMonitor.dispatchOverlayStoppedEvents(contentTrackEvent);
	}
	
	/**
	 * HYPERLINK and untracked types report false, even when a hyperlink start event is held.
	 */
	public boolean isOverlayMonitored(TrackEvent rawEvent) {
		switch (rawEvent.overlayType) {
		case VIDEO:
			return _videoMonitor.isOverlayMonitored(rawEvent.overlayName);
		case SLIDESHOW:
			return _slideshowMonitor.isOverlayMonitored(rawEvent.overlayName);
		case SCROLLABLE_FRAME:
			return _scrollableFrameMonitor.isOverlayMonitored(rawEvent.overlayName);
		case WEBVIEW:
			return _webMonitor.isOverlayMonitored(rawEvent.overlayName);
		case IMAGE_SEQUENCE:
			return _imageSequenceMonitor.isOverlayMonitored(rawEvent.overlayName);
		case AUDIO:
			return _audioMonitor.isOverlayMonitored(rawEvent.overlayName);
		default:
			return false;
		}
	}
	
	/**
	 * Types without a monitor, including HYPERLINK, default to true, so their stop is sent.
	 */
	public boolean shouldSendOverlayStop(TrackEvent rawEvent) {
		switch (rawEvent.overlayType) {
		case VIDEO:
			return _videoMonitor.shouldSendOverlayStop(rawEvent.overlayName);
		case SLIDESHOW:
			return _slideshowMonitor.shouldSendOverlayStop(rawEvent.overlayName);
		case SCROLLABLE_FRAME:
			return _scrollableFrameMonitor.shouldSendOverlayStop(rawEvent.overlayName);
		case WEBVIEW:
			return _webMonitor.shouldSendOverlayStop(rawEvent.overlayName);
		case IMAGE_SEQUENCE:
			return _imageSequenceMonitor.shouldSendOverlayStop(rawEvent.overlayName);
		case AUDIO:
			return _audioMonitor.shouldSendOverlayStop(rawEvent.overlayName);
		default:
			return true;
		}
	}
	
	/**
	 * get the engagementtype from the triggering overlay
	 * @param rawEvent
	 * @return
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent rawEvent) {
		// Switches on the triggering overlay's type and id, not on the event's own overlay fields.
		switch (rawEvent.triggeringOverlayType) {
		case VIDEO:
			return _videoMonitor.getEngagementTypeOfTriggeringOverlay(rawEvent.triggeringOverlayId);
		case SLIDESHOW:
			return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(rawEvent.triggeringOverlayId);
		case HYPERLINK:
			// A hyperlink counts as user initiated when a held start event has the same name; no
			// match falls through to null.
			for (TrackEvent event : _startOnlyOverlayEvents) {
				if( event.overlayName != null && event.overlayName.equals(rawEvent.triggeringOverlayId) ) return EngagementType.USER_INITIATED;
			}
			break;
		case SCROLLABLE_FRAME:
			return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(rawEvent.triggeringOverlayId);
		case WEBVIEW:
			return _webMonitor.getEngagementTypeOfTriggeringOverlay(rawEvent.triggeringOverlayId);
		case IMAGE_SEQUENCE:
			return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(rawEvent.triggeringOverlayId);
		case AUDIO:
			return _audioMonitor.getEngagementTypeOfTriggeringOverlay(rawEvent.triggeringOverlayId);
		default:
			break;
		}
		// Null means no engagement type was found for the trigger.
		return null;
	}
	
	/**
	 * holds the last folio fulfillment id / stack id / screen id, so a change of position can be detected
	 */
	private class FolioPosition {
		/**
		 * Ids copied by setPositionFrom; all are null until a position is first set.
		 */
		private String folioFulfillmentId;
		private String stackId;
		private String screenId;
		
		public boolean isSameStackAs(TrackEvent event) {
			// Compares from the event side, so a null stored id gives false instead of a match.
			return event.folioFulfillmentId.equals(folioFulfillmentId) && event.stackId.equals(stackId);
		}
		
		public boolean isSameScreenAs(TrackEvent event) {
			// A screen match also needs the same stack, so equal screen ids in another folio or
			// stack do not match.
			return event.screenId.equals(screenId) && isSameStackAs(event);
		}
		
		public void setPositionFrom(TrackEvent event) {
			folioFulfillmentId = event.folioFulfillmentId;
			stackId = event.stackId;
			screenId = event.screenId;
		}
		
		public void setPositionIfNeeded(TrackEvent rawEvent) {
			// A null folio id marks an unset position.
			if( folioFulfillmentId == null ) {
				setPositionFrom(rawEvent);
			}
		}
	}	
}
