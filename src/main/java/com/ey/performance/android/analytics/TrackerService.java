/*
 * Sends analytics events from one instance that holds the current reading position: folio,
 * article, stack and screen. Callers are expected to call setFolio when a folio opens,
 * setArticleInformation for each article, and trackFolioContentView for each screen. Events that
 * take no position then use the last values stored. That shared state and the lifecycle flag are
 * read and written under the object's own lock. Every event built here ends in send, the only
 * place it reaches the measurement library, and the preference is checked again on each send.
 */
package com.ey.performance.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.PreferencesService;
import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds a TrackEvent for each tracking call, from the folio, article and screen last reported, and sends it
 * through CustomAppMeasurement while the usage-tracking preference is on (never set counts as off). App
 * start and close come from AnalyticsAppStartCloseMonitor, fed by activity starts and stops; overlay starts
 * and stops go through AnalyticsOverlayTrackingMonitor, which turns cached starts into stops.
 */
@Singleton
public class TrackerService {
	private final Context _context;
	private final PreferencesService _preferencesService;
	private final SettingsService _settingsService;
	private final NetworkUtils _networkUtils;
	private final DeviceUtils _deviceUtils;
	private final AnalyticsOverlayTrackingMonitor _overlayMonitor;
	/**
	 * Fires with the new preference value each time the usage-tracking key changes.
	 */
	private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;
	/**
	 * The resolved key string, compared with the key the preference listener receives; reads
	 * through PreferencesService use the resource id instead.
	 */
	private final String _enabledKey;

	/**
	 * Written by setFolio and setArticleInformation and read by folioEvent. Null until the first
	 * setFolio, and a null _folioId is how trackURLClicks tells it is outside a folio.
	 */
	private String _folioId, _issueId, _subscriberId, _subscriberType, _articleTitle;
	private PurchaseType _purchaseType;
	private SupportedOrientations _supportedOrientations;
	private LayoutType _layoutType;
	private boolean _isAd, _lastStopWasConfigurationChange;
	/**
	 * -1 means no stack or screen is known yet; folioEvent then writes "-1" into the event's
	 * position fields.
	 */
	private int _stackIndex = -1, _screenIndex = -1;

	/** Monitors dispatch here; stops of monitored overlays pass only while their monitor sends them. */
	private final Signal.Handler<TrackEvent> _dispatcher = new Signal.Handler<TrackEvent>() {
		@Override
		public void onDispatch(TrackEvent event) {
			// Only the first type decides: a content view that also counts as an ad view still
			// starts with FOLIO_CONTENT_VIEW.
			TrackEventType type = event.eventTypes.get(0);
			if (type == TrackEventType.FOLIO_OVERLAY_STOP && !_overlayMonitor.shouldSendOverlayStop(event)) {
				return;
			}
			if (type == TrackEventType.APP_CLOSE) {
				// The overlay monitor sees the close before the close itself is sent.
				_overlayMonitor.monitorAppClose(event);
			}
			// Needs no lock of its own, since send takes the lock.
			send(event);
		}
	};

	/** Held here because SharedPreferences keeps its listeners weakly. */
	private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// Any other key is ignored. The new value is read again through getTrackerEnabled
			// rather than from the preferences argument.
			if (_enabledKey.equals(key)) {
				_trackerEnabledSignal.dispatch(getTrackerEnabled());
			}
		}
	};

	@Inject
	public TrackerService(Application application, PreferencesService preferencesService, SettingsService settingsService,
			NetworkUtils networkUtils, DeviceUtils deviceUtils, SignalFactory signalFactory,
			final AnalyticsAppStartCloseMonitor appStartCloseMonitor, AnalyticsOverlayTrackingMonitor overlayMonitor) {
		_context = application;
		_preferencesService = preferencesService;
		_settingsService = settingsService;
		_networkUtils = networkUtils;
		_deviceUtils = deviceUtils;
		_overlayMonitor = overlayMonitor;
		_trackerEnabledSignal = signalFactory.createSignal();
		// Resolved once, so the listener can compare its string key without a resource lookup per
		// change.
		_enabledKey = application.getString(R.string.pref_key_usage_tracking_enabled);
		_preferencesService.registerOnChangedListener(_preferenceListener);
		// Field initialisers run before this constructor body, so _dispatcher and
		// _preferenceListener are already set when handed out here.
		appStartCloseMonitor.initWithHandler(_dispatcher);
		overlayMonitor.initWithHandler(_dispatcher);

		// Registered for the whole life of the process; only start and stop callbacks do anything.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				// Taken on the service so lifecycle events cannot interleave with tracking calls
				// that read or change the same fields.
				synchronized (TrackerService.this) {
					appStartCloseMonitor.monitorActivityStarted(activityEvent(TrackEventType.ACTIVITY_START, activity));
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				synchronized (TrackerService.this) {
					TrackEvent event = activityEvent(TrackEventType.ACTIVITY_STOP, activity);
					if (activity instanceof FolioActivity) {
						// A rotation stops the FolioActivity with isChangingConfigurations true.
						// That lets isFolioActivityRecreatedDueToChangingConfiguration report it
						// when the new instance starts. Stops of other activities leave the flag
						// as it was.
						_lastStopWasConfigurationChange = event.isChangingConfigurations;
						if (activity.isFinishing()) {
							// Only when the reader is really closing, and before the start/close
							// monitor sees the same stop.
							_overlayMonitor.monitorFolioActivityIsFinishing(event);
						}
					}
					appStartCloseMonitor.monitorActivityStopped(event);
				}
			}

			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override public void onActivityResumed(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
	}

	public boolean getTrackerEnabled() {
		// Read from preferences on each call, so a change takes effect for the next event without
		// restarting.
		return _preferencesService.getBoolean(R.string.pref_key_usage_tracking_enabled, false);
	}

	public Signal<Boolean> getTrackerEnabledSignal() {
		return _trackerEnabledSignal;
	}

	/**
	 * Synchronised to see the value the lifecycle callback wrote under the same lock.
	 */
	public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration() {
		return _lastStopWasConfigurationChange;
	}

	public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType, String subscriberId,
			String subscriberType, SupportedOrientations supportedOrientations) {
		_folioId = folioId;
		_issueId = issueId;
		_purchaseType = purchaseType;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_supportedOrientations = supportedOrientations;
		// Positions reset to -1 for the new folio. The article fields (_articleTitle, _isAd,
		// _layoutType) are not cleared here and keep their old values until setArticleInformation
		// is called.
		_stackIndex = -1;
		_screenIndex = -1;
	}

	public synchronized void setArticleInformation(String title, boolean isAd, int stackIndex, LayoutType layoutType) {
		_articleTitle = title;
		_isAd = isAd;
		_stackIndex = stackIndex;
		_layoutType = layoutType;
		// A new article has no screen until trackFolioContentView reports one.
		_screenIndex = -1;
	}

	public synchronized void trackFolioContentView(int screenIndex) {
		// Stored so events that take no position, such as the end of an article, overlay stops and
		// URL clicks, report this screen.
		_screenIndex = screenIndex;
		TrackEvent event = folioEvent(TrackEventType.FOLIO_CONTENT_VIEW, _stackIndex, screenIndex);
		if (_isAd) {
			// For an ad, the event carries both types, with FOLIO_CONTENT_VIEW first, so send
			// still tracks it as a page view and the ad title goes out in its own eVar.
			event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
			event.adTitle = _articleTitle;
		}
		// The overlay monitor sees the view before it is sent.
		_overlayMonitor.monitorContentView(event);
		send(event);
	}

	public synchronized void trackFolioEndOfArticleReached() {
		send(folioEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED, _stackIndex, _screenIndex));
	}

	/**
	 * There is no event type for an overlay coming into view, so a view is only logged.
	 */
	public void trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex) {
		// Not synchronised, since it reads no shared state and sends nothing.
		DpsLog.d(DpsLogCategory.ANALYTICS, "Overlay %s (%s) in view at stack %d, screen %d", overlayName, overlayType, stackIndex, screenIndex);
	}

	/**
	 * A start triggered by an inner overlay takes the engagement type of that overlay's start when one is
	 * cached. Overlays already started are not sent again.
	 */
	public synchronized void trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex,
			int screenIndex, EngagementType engagementType, String triggeringOverlayId, OverlayType triggeringOverlayType) {
		TrackEvent event = overlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType, stackIndex, screenIndex);
		event.engagementType = engagementType;
		event.triggeringOverlayId = triggeringOverlayId;
		event.triggeringOverlayType = triggeringOverlayType;
		// Without a triggering overlay type the engagement type given by the caller is kept. With
		// one, it is replaced only if the monitor finds a cached engagement type.
		if (triggeringOverlayType != null) {
			EngagementType triggering = _overlayMonitor.getEngagementTypeOfTriggeringOverlay(event);
			if (triggering != null) {
				event.engagementType = triggering;
			}
		}
		// Starting the same overlay twice sends only the first start: the second call finds it
		// already monitored. The event is sent before it is recorded, so the check sees only
		// earlier starts.
		if (!_overlayMonitor.isOverlayMonitored(event)) {
			send(event);
			_overlayMonitor.monitorOverlayStarted(event);
		}
	}

	public synchronized void trackFolioOverlayStopped(String overlayName, OverlayType overlayType) {
		// Uses the current stack and screen, not the position the start was reported at.
		TrackEvent event = overlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType, _stackIndex, _screenIndex);
		_overlayMonitor.monitorOverlayStopped(event);
		// Goes through the same filter as the monitors' own events, so a stop with no matching
		// start is dropped.
		_dispatcher.onDispatch(event);
	}

	public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType) {
		// A start with no triggering overlay, so the engagement type stays USER_INITIATED.
		trackFolioOverlayStarted(overlayName, overlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
	}

	public void trackFolioVideoOverlayStarted(String name, int stackIndex, int screenIndex, int position, int length) {
		trackVideo(TrackEventType.FOLIO_VIDEO_START, name, position, length);
	}

	public void trackFolioVideoOverlayStopped(String name, int stackIndex, int screenIndex, int position) {
		trackVideo(TrackEventType.FOLIO_VIDEO_STOP, name, position, -1);
	}

	public void trackFolioVideoOverlayPaused(String name, int stackIndex, int screenIndex, int position) {
		trackVideo(TrackEventType.FOLIO_VIDEO_PAUSE, name, position, -1);
	}

	public void trackFolioVideoOverlayResumed(String name, int stackIndex, int screenIndex, int position) {
		trackVideo(TrackEventType.FOLIO_VIDEO_RESUME, name, position, -1);
	}

	/**
	 * Video events reuse the cached start of the video overlay; without one nothing is sent.
	 */
	private synchronized void trackVideo(TrackEventType type, String name, int position, int length) {
		TrackEvent event = _overlayMonitor.getVideoOverlayMonitor().getMilestoneVideoEvent(name, type);
		if (event != null) {
			event.videoName = name;
			event.videoOffset = position;
			// -1 means no length was given, so only a start writes videoLength; the other video
			// events keep whatever length the returned event holds.
			if (length >= 0) {
				event.videoLength = length;
			}
			send(event);
		}
	}

	public synchronized void trackURLClicks(String url, UrlDestination destination, String overlayId, OverlayType overlayType) {
		// Outside a folio the click becomes an app-level event with no folio or position fields.
		// Inside one, the overlay id goes into the event's overlayName.
		TrackEvent event = _folioId == null ? baseEvent(TrackEventType.APP_URL_CLICK)
				: overlayEvent(TrackEventType.FOLIO_URL_CLICK, overlayId, overlayType, _stackIndex, _screenIndex);
		event.url = url;
		event.urlDestination = destination;
		send(event);
	}

	public void trackFolioPurchase(TrackEventType type, PurchaseType purchaseType, String sku, String folioId, String issueId,
			String price, String priceMicros, String currencyCode) {
		// Not synchronised: the event is built from the arguments and settings only, and send
		// takes the lock.
		send(purchaseEvent(type, purchaseType, sku, folioId, issueId, price, priceMicros, currencyCode));
	}

	public void trackFolioPurchaseExtra(TrackEventType type, PurchaseType purchaseType, String sku, String folioId,
			String issueId, String price, String priceMicros, String currencyCode, String screenId, String stackId,
			String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5,
			String custom6, String custom7, String custom8, String custom9, String custom10) {
		TrackEvent event = purchaseEvent(type, purchaseType, sku, folioId, issueId, price, priceMicros, currencyCode);
		setPosition(event, screenId, stackId, stackTitle);
		// setCustom reads exactly ten values by index; every caller here passes ten.
		setCustom(event, custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10);
		send(event);
	}

	public void trackCustom(TrackEventType type, String productId, String issueId, String price, String screenId,
			String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4,
			String custom5, String custom6, String custom7, String custom8, String custom9, String custom10) {
		TrackEvent event = baseEvent(type);
		event.productId = productId;
		// The issue id goes into folioName, as in the download and purchase builders.
		event.folioName = issueId;
		event.price = price;
		setPosition(event, screenId, stackId, stackTitle);
		setCustom(event, custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10);
		send(event);
	}

	public void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType, String subscriberId,
			String subscriberType) {
		send(downloadEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId, purchaseType, subscriberId, subscriberType,
				AnalyticsFolioDownloadPathingState.USER_STARTED));
	}

	public void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType, String subscriberId,
			String subscriberType) {
		send(downloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId, purchaseType, subscriberId, subscriberType,
				AnalyticsFolioDownloadPathingState.COMPLETED));
	}

	public void trackFolioDownloadResume(String folioId) {
		// A resume carries only the folio id; issue, purchase type and subscriber fields stay
		// null.
		send(downloadEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME, folioId, null, null, null, null,
				AnalyticsFolioDownloadPathingState.USER_STARTED));
	}

	public void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
		TrackEvent event = downloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio, AnalyticsFolioDownloadPathingState.FAILED);
		event.errorType = errorType;
		send(event);
	}

	public void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
		TrackEvent event = downloadEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio,
				AnalyticsFolioDownloadPathingState.fromString(errorType.toString()));
		event.errorType = errorType;
		send(event);
	}

	public void trackFolioDownloadCancelled(Folio folio) {
		send(downloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio, AnalyticsFolioDownloadPathingState.CANCELLED));
	}

	public void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState state) {
		send(downloadEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE, folio, state));
	}

	private TrackEvent downloadEvent(TrackEventType type, Folio folio, AnalyticsFolioDownloadPathingState state) {
		// The purchase type is derived from the folio's download entitlement type.
		return downloadEvent(type, folio.getId(), folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
				folio.getSubscriberId(), folio.getSubscriberType(), state);
	}

	private TrackEvent downloadEvent(TrackEventType type, String folioId, String issueId, PurchaseType purchaseType,
			String subscriberId, String subscriberType, AnalyticsFolioDownloadPathingState state) {
		TrackEvent event = baseEvent(type);
		event.folioFulfillmentId = folioId;
		event.folioName = issueId;
		event.purchaseType = purchaseType;
		event.subscriberId = subscriberId;
		event.subscriberType = subscriberType;
		event.downloadState = state;
		return event;
	}

	/**
	 * The price comes from the micros amount when there is one, else from the formatted price; the currency
	 * code, when not given, from the formatted price's symbol.
	 */
	private TrackEvent purchaseEvent(TrackEventType type, PurchaseType purchaseType, String sku, String folioId,
			String issueId, String price, String priceMicros, String currencyCode) {
		TrackEvent event = baseEvent(type);
		event.purchaseType = purchaseType;
		event.productId = sku;
		event.folioFulfillmentId = folioId;
		event.folioName = issueId;
		// An empty micros string counts as missing. For example, with priceMicros "" the price is
		// parsed from the formatted price instead.
		event.price = !Strings.isNullOrEmpty(priceMicros) ? AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceMicros)
				: AnalyticsEventHelper.getPriceFromFormattedPrice(price);
		event.currencyCode = !Strings.isNullOrEmpty(currencyCode) ? currencyCode
				: AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
		return event;
	}

	private static void setPosition(TrackEvent event, String screenId, String stackId, String stackTitle) {
		event.screenId = screenId;
		event.stackId = stackId;
		event.stackTitle = stackTitle;
	}

	private static void setCustom(TrackEvent event, String... custom) {
		// Index 0 to 9 map in order to custom1 to custom10.
		event.custom1 = custom[0];
		event.custom2 = custom[1];
		event.custom3 = custom[2];
		event.custom4 = custom[3];
		event.custom5 = custom[4];
		event.custom6 = custom[5];
		event.custom7 = custom[6];
		event.custom8 = custom[7];
		event.custom9 = custom[8];
		event.custom10 = custom[9];
	}

	private TrackEvent overlayEvent(TrackEventType type, String overlayName, OverlayType overlayType, int stackIndex, int screenIndex) {
		TrackEvent event = folioEvent(type, stackIndex, screenIndex);
		event.overlayName = overlayName;
		event.overlayType = overlayType;
		return event;
	}

	private TrackEvent folioEvent(TrackEventType type, int stackIndex, int screenIndex) {
		TrackEvent event = baseEvent(type);
		event.folioFulfillmentId = _folioId;
		event.folioName = _issueId;
		event.purchaseType = _purchaseType;
		event.subscriberId = _subscriberId;
		event.subscriberType = _subscriberType;
		event.folioSupportedOrientations = _supportedOrientations;
		event.folioLayoutType = _layoutType;
		event.contentTitle = _articleTitle;
		// The stack title is the current article title. The indexes are stored as text, so -1
		// becomes "-1".
		setPosition(event, String.valueOf(screenIndex), String.valueOf(stackIndex), _articleTitle);
		// Must follow baseEvent, which stored the device orientation the folio's supported
		// orientations are combined with.
		event.orientation = AnalyticsEventHelper.getOrientationForFolio(_supportedOrientations, event.orientation);
		return event;
	}

	private TrackEvent activityEvent(TrackEventType type, Activity activity) {
		TrackEvent event = baseEvent(type);
		event.activity = activity;
		event.activityClassName = activity.getClass().getName();
		event.isChangingConfigurations = activity.isChangingConfigurations();
		return event;
	}

	/**
	 * The report suite and tracking server are read from the settings Analytics/ReportSuiteId and
	 * Analytics/TrackingServer.
	 */
	private TrackEvent baseEvent(TrackEventType type) {
		TrackEvent event = new TrackEvent(type);
		// Settings are read for each event, so a changed setting applies from the next event on.
		event.publicationId = _settingsService.getString("AccountId");
		event.reportSuiteId = _settingsService.getString("Analytics/ReportSuiteId");
		event.trackerServer = _settingsService.getString("Analytics/TrackingServer");
		event.visitorId = _deviceUtils.getDeviceId();
		event.viewerVersion = MainApplication.VIEWER_VERSION.toString();
		event.applicationVersion = _deviceUtils.getMarketingVersion();
		event.osVersion = Build.VERSION.RELEASE;
		event.viewerType = ViewerType.DISTRIBUTION;
		event.marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
		event.distributionChannel = AnalyticsMarketPlace.getDistributionChannel(
				_context.getPackageManager().getInstallerPackageName(_context.getPackageName()));
		event.charSet = "UTF-8";
		event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
		int orientation = _context.getResources().getConfiguration().orientation;
		// Surface rotations are 0, 90, 180 and 270 in that order, so 180 and 270 count as flipped.
		// For example, landscape at ROTATION_270 gives LANDSCAPE_FLIPPED. A configuration
		// orientation that is neither portrait nor landscape gives OTHER.
		boolean flipped = _deviceUtils.getCurrentRotation() >= Surface.ROTATION_180;
		event.orientation = orientation == Configuration.ORIENTATION_PORTRAIT
				? (flipped ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT)
				: orientation == Configuration.ORIENTATION_LANDSCAPE
						? (flipped ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE)
						: AnalyticsOrientation.OTHER;
		return event;
	}

	/**
	 * Content views are sent as page views, everything else as link events named by the event context.
	 */
	private synchronized void send(TrackEvent event) {
		// Checked when sending, so events made while tracking is off are dropped rather than held
		// back.
		if (!getTrackerEnabled()) {
			return;
		}
		// A fresh measurement per event, configured from that event's report suite and server.
		CustomAppMeasurement measurement = new CustomAppMeasurement(_context);
		measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
		measurement.setCharSet(event.charSet);
		measurement.setCurrencyCode(event.currencyCode);
		measurement.setVisitorId(event.visitorId);
		measurement.setOfflineTrackingEnabled(true);
		measurement.setAppState(AnalyticsEventHelper.getOmniturePageName(event));
		measurement.setEvents(event.getEventsString());
		measurement.setProducts(AnalyticsEventHelper.getProductsString(event));
		// Array position fixes the eVar number: folioName is eVar1, overlayName eVar6,
		// publicationId eVar21, adTitle eVar27 and custom10 eVar38. Inserting an entry renumbers
		// every one after it.
		String[] eVars = { event.folioName, event.folioFulfillmentId, event.stackTitle, event.stackId, event.screenId,
				event.overlayName, str(event.overlayType), event.url, str(event.urlDestination), str(event.purchaseType),
				event.subscriberId, event.subscriberType, str(event.networkStatus), str(event.orientation),
				event.viewerVersion, event.applicationVersion, event.osVersion, str(event.marketplace),
				str(event.distributionChannel), str(event.viewerType), event.publicationId, event.price,
				str(event.errorType), str(event.downloadState), str(event.engagementType), event.triggeringOverlayId,
				event.adTitle, event.videoName, event.custom1, event.custom2, event.custom3, event.custom4, event.custom5,
				event.custom6, event.custom7, event.custom8, event.custom9, event.custom10 };
		for (int i = 0; i < eVars.length; i++) {
			// eVars are numbered from 1, hence i + 1; null entries are passed as they are.
			measurement.setEvar(i + 1, eVars[i]);
		}
		String context = AnalyticsEventHelper.getEventContext(event);
		measurement.setProp(1, context);
		TrackEventType type = event.eventTypes.get(0);
		if (type == TrackEventType.FOLIO_CONTENT_VIEW) {
			measurement.track();
		} else {
			// A null context falls back to the event's name as the link name.
			measurement.trackLink(null, "o", context != null ? context : event.getName(), null, null);
		}
	}

	private static String str(Object value) {
		// Keeps null as null, where String.valueOf would give the text "null".
		return value == null ? null : value.toString();
	}
}
