package com.ey.performance.android.analytics;

import android.app.Activity;

import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

/**
 * Structure used to store information about a TrackEvent.
 * All fields in the class are public to remove a level of indirection when accessing them.
 */
public class TrackEvent {

	/**
	 * TrackEventType of event
	 */
	public List<TrackEventType> eventTypes;

    public Activity activity;

	/**
	 * Folio version specific information.
	 */
	public String folioFulfillmentId;
	/**
	 * The ArticleView the event was triggered from
	 */
	public String screenId;
	/**
	 * The content title of the article view
	 */
	public String contentTitle;
	/**
	 * The name of the overlay name
	 */
	public String overlayName;
	/**
	 * The name of the folio product which is being tracked.
	 */
	public String folioName;
	/**
	 * The name of the ad
	 */
	public String adTitle;
	public String stackId;
	/**
	 * The currently browsing table of contents.
	 */
	public String stackTitle;
	/**
	 * The DownloadState when a download state update occurs while browsing the Download Manager
	 */
	public AnalyticsFolioDownloadPathingState downloadState;

	/**
	 * The destination for URL clicks to open in viewer
	 */
	public UrlDestination urlDestination;

	/**
	 * The type of share being performed.
	 */
	public String sharingMode;

	/**
	 * The video length.
	 */
	public double videoLength;

	/**
	 * The video offset.
	 */
	public double videoOffset;

	/**
	 * The video name of the video which was played
	 */
	public String videoName;

	public String url;

	/**
	 * The background broker name
	 */
	public String broker;

	public String price;

	/**
	 * The context during the error event
	 */
	public String eventContext;

	/**
	 * The subscriber ID for the active user.
	 */
	public String subscriberId;

	/**
	 * Descriptive  subscriber type.
	 */
	public String subscriberType;
	
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;
	public String custom6;
	public String custom7;
	public String custom8;
	public String custom9;
	public String custom10;

	public AnalyticsMarketPlace marketplace;
	
	public String currencyCode;
	
	/**
	 * Type of traffic
	 */
	public AnalyticsMarketPlace distributionChannel;

	/**
	 * The current viewer version
	 */
	public String viewerVersion;
	
	public ViewerType viewerType;
	
	public String segmentId;

	public String visitorId;

	public String publicationId;
	
	/**
	 * Tracker Server where it's supposed to upload content.
	 */
	public String trackerServer;
	
	/**
	 * Report Suite Id to which the event is tied to.
	 */
	public String reportSuiteId;
	
	/**
	 * Defines the character set.
	 */
	public String charSet;

	/**
	 * Version of the current application 
	 */
	public String applicationVersion;

	/**
	 * The OS version
	 */
	public String osVersion;
	/**
	 * The windows orientation, either portrait or landscape
	 */
	public AnalyticsOrientation orientation;
	/**
	 * The network status
	 */
	public NetworkStatus networkStatus;

	public boolean isChangingConfigurations;

    public String contentType;

    public String downloadSource;

    // For pushNotificationEvent
	public String pushNotificationId;

	public EngagementType engagementType;

	public String pushNotificationType;

	/**
	 * Starts at -1 rather than 0. Neither duplicate method copies it, so a duplicate always gets
	 * -1.
	 */
	public double videoTimePlayed = -1;

	/**
	 * Defaults to 1 and is not copied by either duplicate method.
	 */
	public int units = 1;

    public AnalyticsFolioDownloadErrorType errorType;

    public PurchaseType purchaseType;

	public SupportedOrientations folioSupportedOrientations;

	public String startupSource;

	public String productId;

	public String triggeringOverlayId;

	public OverlayType triggeringOverlayType;

	public OverlayType overlayType;

	public LayoutType folioLayoutType;

	public String activityClassName;

    /**
     * The list starts with only this type. Further types may be appended to eventTypes afterwards.
     */
    public TrackEvent(TrackEventType eventType) 
    {
    	this.eventTypes = new LinkedList<>();
    	this.eventTypes.add(eventType);
    }
    
    /**
     * Returns the name of the event type - basically TrackEventType's toString
     */
    public String getName()
    {
    	// Uses only the first type. The constructor guarantees one exists unless the list is later
    	// cleared.
    	return this.eventTypes.get(0).toString();
    }
    
    /**
     * Returns the keys of all added event types, comma separated, with "purchase" appended
     * when a purchase event is among them.
     */
    public String getEventsString()
    {
    	// Example: [APP_START] gives "event1", and [APP_START, FOLIO_PURCHASE_START] gives
    	// "event1,event6,purchase". Helper types contribute "event0".
    	StringBuffer eventBuffer = new StringBuffer();
    	boolean foundPurchase = false;
    	for (TrackEventType eventType:this.eventTypes)
    	{
    		eventBuffer.append(eventType.getKey());
    		eventBuffer.append(",");
    		if ((eventType == TrackEventType.FOLIO_PURCHASE_START) || (eventType == TrackEventType.FOLIO_PURCHASE_COMPLETE))
    			foundPurchase = true;
    	}
		// Without a purchase the trailing comma is cut off. With one, "purchase" takes its place
		// after the comma. An empty list makes substring(0, -1) throw.
		if (foundPurchase == false){
			return eventBuffer.substring(0, eventBuffer.length() - 1);
		}else{
			eventBuffer.append("purchase");
			return eventBuffer.toString();
		}

    }

	/**
	 * The copy carries only newEventType, never the source's other event types. Only publication,
	 * visitor, version, device, marketplace and tracker settings are copied. Article, folio and
	 * media fields stay null or zero.
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent eventToDuplicate, TrackEventType newEventType)
	{
		TrackEvent event = new TrackEvent(newEventType);

		event.publicationId = eventToDuplicate.publicationId;
		event.segmentId = eventToDuplicate.segmentId;
		event.visitorId = eventToDuplicate.visitorId;

		event.viewerVersion = eventToDuplicate.viewerVersion;
		event.applicationVersion = eventToDuplicate.applicationVersion;
		event.osVersion = eventToDuplicate.osVersion;

		event.orientation = eventToDuplicate.orientation;
		event.networkStatus = eventToDuplicate.networkStatus;

		event.distributionChannel = eventToDuplicate.distributionChannel;
		event.marketplace = eventToDuplicate.marketplace;
		event.viewerType = eventToDuplicate.viewerType;
		event.currencyCode = eventToDuplicate.currencyCode;
		event.charSet = eventToDuplicate.charSet;
		event.reportSuiteId = eventToDuplicate.reportSuiteId;
		event.trackerServer = eventToDuplicate.trackerServer;

		return event;
	}

	/**
	 * Copies the basic fields first, then content, purchase, media, custom and push fields.
	 * activity, units, videoTimePlayed, productId, the triggering overlay fields, folioLayoutType,
	 * folioSupportedOrientations, isChangingConfigurations and activityClassName keep their
	 * defaults.
	 */
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent eventToDuplicate, TrackEventType newEventType)
	{
		TrackEvent event = duplicateEventWithBasicProperties(eventToDuplicate, newEventType);

		event.folioFulfillmentId = eventToDuplicate.folioFulfillmentId;
		event.stackId = eventToDuplicate.stackId;
		event.screenId = eventToDuplicate.screenId;
		event.contentTitle = eventToDuplicate.contentTitle;
		event.overlayName = eventToDuplicate.overlayName;
		event.overlayType = eventToDuplicate.overlayType;
		event.eventContext = eventToDuplicate.eventContext;
		event.folioName = eventToDuplicate.folioName;
		event.adTitle = eventToDuplicate.adTitle;
		event.contentType = eventToDuplicate.contentType;
		event.stackTitle = eventToDuplicate.stackTitle;
		event.purchaseType = eventToDuplicate.purchaseType;
		event.subscriberId = eventToDuplicate.subscriberId;
		event.subscriberType = eventToDuplicate.subscriberType;
		event.errorType = eventToDuplicate.errorType;
		event.downloadState = eventToDuplicate.downloadState;
		event.sharingMode = eventToDuplicate.sharingMode;
		event.videoName = eventToDuplicate.videoName;
		event.url = eventToDuplicate.url;
		event.urlDestination = eventToDuplicate.urlDestination;
		event.videoLength = eventToDuplicate.videoLength;
		event.videoOffset = eventToDuplicate.videoOffset;
		event.broker = eventToDuplicate.broker;
		event.price = eventToDuplicate.price;
		event.custom1 = eventToDuplicate.custom1;
		event.custom2 = eventToDuplicate.custom2;
		event.custom3 = eventToDuplicate.custom3;
		event.custom4 = eventToDuplicate.custom4;
		event.custom5 = eventToDuplicate.custom5;
		event.custom6 = eventToDuplicate.custom6;
		event.custom7 = eventToDuplicate.custom7;
		event.custom8 = eventToDuplicate.custom8;
		event.custom9 = eventToDuplicate.custom9;
		event.custom10 = eventToDuplicate.custom10;

		event.startupSource = eventToDuplicate.startupSource;
		event.pushNotificationId = eventToDuplicate.pushNotificationId;
		event.engagementType = eventToDuplicate.engagementType;
		event.pushNotificationType = eventToDuplicate.pushNotificationType;
		event.downloadSource = eventToDuplicate.downloadSource;

		return event;
	}
}
