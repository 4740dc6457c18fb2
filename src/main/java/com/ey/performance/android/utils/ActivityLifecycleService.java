/*
 * Turns the application's activity lifecycle callbacks into signals. The constructor creates one
 * signal per event and registers an inner listener with the application. Each callback then
 * dispatches the affected activity, paired with its bundle for create and save-state, on the
 * matching signal. Subscribers reach the resumed, post-resumed, paused and destroyed signals
 * through the getters. On resume the same activity is dispatched twice: first on the resumed
 * signal, then on the post-resumed signal.
 */
package com.ey.performance.android.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton service that sends signals on the following activity lifecycle
 * events:
 * <ul>
 * <li>{@link Activity#onCreate(Bundle) onCreate()}</li>
 * <li>{@link Activity#onStart() onStart()}</li>
 * <li>{@link Activity#onResume() onResume()}</li>
 * <li>{@link Activity#onPause() onPause()}</li>
 * <li>{@link Activity#onStop() onStop()}</li>
 * <li>{@link Activity#onSaveInstanceState(Bundle) onSaveInstanceState()}</li>
 * <li>{@link Activity#onDestroy() onDestroy()}</li>
 * </ul>
 */
@Singleton
public class ActivityLifecycleService {

    /**
     * Create and save-state callbacks also carry a bundle, so these two signals use the
     * ActivityBundle payload instead of a bare Activity.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    /**
     * Dispatched straight after the resumed signal for the same activity, giving listeners a
     * second phase that follows the first.
     */
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

    @Inject
    public ActivityLifecycleService(MainApplication application, SignalFactory signalFactory) {
        // The listener reads the signal fields only when a callback fires, so it depends on this
        // constructor finishing before the first lifecycle callback arrives.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

        // Each event gets its own signal, so listeners of one event never receive another event's
        // dispatches.
        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }

    public Signal<Activity> getActivityResumedSignal() {
        return _activityResumedSignal;
    }

    public Signal<Activity> getActivityPostResumedSignal() {
        return _activityPostResumedSignal;
    }

    public Signal<Activity> getActivityPausedSignal() {
        return _activityPausedSignal;
    }

    public Signal<Activity> getActivityDestroyedSignal() {
        return _activityDestroyedSignal;
    }

    /**
     * Pairs an activity with the bundle its callback received. On a first create the
     * savedInstanceState bundle is null, so the bundle field may be null.
     */
    public static class ActivityBundle {
        public final Activity activity;
        public final Bundle bundle;

        public ActivityBundle(Activity activity, Bundle bundle) {
            this.activity = activity;
            this.bundle = bundle;
        }
    }

    /**
     * A non-static inner class, so its callbacks can reach the outer service's signal fields
     * directly.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Order matters here: the post-resumed dispatch only starts once the resumed dispatch
            // call has returned.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Carries the outState bundle the activity is saving, paired with that activity.
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }
}
