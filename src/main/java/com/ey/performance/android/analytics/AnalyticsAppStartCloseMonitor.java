package com.ey.performance.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to dispatch app start/close by monitoring activity starts and stops. APP_START Events are dispatched for the
 * first activity started. APP_CLOSE Events are dispatched for the last activity stopped.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {
    /**
     * Null until initWithHandler runs, and used as the "initialized" flag. Every monitor method
     * does nothing while it is null.
     */
    private Signal.Handler<TrackEvent> _handler = null;
    /**
     * A list rather than a set, so the same activity class can be started more than once. Each
     * stop removes one occurrence.
     */
    private List<String> _startedActivities = null;
    /**
     * True after init and after each APP_CLOSE, so that the next activity start dispatches
     * APP_START.
     */
    private boolean _shouldDispatchStartupEvent = false;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public AnalyticsAppStartCloseMonitor() {
    }

    /**
     * Initializes the startup monitor.
     *
     * @param handler
     *            the handler that handles dispatching of the event
     */
    public void initWithHandler(final Signal.Handler<TrackEvent> handler) {
        // Only the first call has an effect. Later calls neither replace the handler nor reset the
        // started-activities list.
        if (_handler == null) {
            _handler = handler;
            _startedActivities = new LinkedList<String>();

            _shouldDispatchStartupEvent = true;
        }
    }

    /**
     * Monitors starts of activities, and dispatches startup events and installation events if appropriate.
     *
     * @param startEvent
     *            the event related to the activity being started
     */
    public void monitorActivityStarted(final TrackEvent startEvent) {
        if (_handler != null) {
            _startedActivities.add(startEvent.activityClassName);

            if (_shouldDispatchStartupEvent) {
                startEvent.activity.getCacheDir(); // touch the cache directory

                // APP_START is always dispatched before APP_INSTALL for the same start event.
                TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(startEvent,
                        TrackEventType.APP_START);
                _handler.onDispatch(appStartEvent);

                // The installed flag is written only after APP_INSTALL has been dispatched, so
                // APP_INSTALL fires once per install.
                if (isFreshInstall()) {
                    TrackEvent appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(startEvent,
                            TrackEventType.APP_INSTALL);
                    _handler.onDispatch(appInstallEvent);

                    persistInstalledFlag();
                }

                // Cleared so that later activity starts in the same session do not dispatch
                // APP_START again.
                _shouldDispatchStartupEvent = false;
            }
        }
    }

    /**
     * Gets the list of started activities.
     *
     * @return the list of started activities
     */
    public List<String> getStartedActivitiesList() {
        // Returns the live list, not a copy. It is null before initWithHandler.
        return _startedActivities;
    }

    /**
     * True when "appInstalled" is missing or false in "AnalyticsPrefs". The file name and key must
     * match persistInstalledFlag.
     */
    private boolean isFreshInstall() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", Context.MODE_PRIVATE);

        return !prefs.getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(
                "AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("appInstalled", true);
        editor.apply();
    }

    /**
     * Called when an activity is stopped. Validates if the activity that is being stopped is the last activity and
     * dispatches the close event.
     *
     * @param stopEvent
     *            the event related to the stop
     */
    public void monitorActivityStopped(final TrackEvent stopEvent) {
        if (_handler != null) {
            // Removes the first matching class name. A stop with no recorded start returns false
            // and never closes the app.
            boolean removed = _startedActivities.remove(stopEvent.activityClassName);
            // Configuration changes stop and restart the activity. Skipping them avoids a spurious
            // APP_CLOSE/APP_START pair, although the entry is still removed and is re-added on
            // restart.
            if (removed && !stopEvent.isChangingConfigurations && _startedActivities.size() == 0) {
                TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(stopEvent,
                        TrackEventType.APP_CLOSE);
                _handler.onDispatch(appCloseEvent);

                _shouldDispatchStartupEvent = true;
            }
        }
    }
}
