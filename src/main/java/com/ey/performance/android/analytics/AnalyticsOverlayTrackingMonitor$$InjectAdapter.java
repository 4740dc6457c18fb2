/*
 * Dagger binding for AnalyticsOverlayTrackingMonitor: get builds a new instance with the
 * no-argument constructor each time it is called.
 */
package com.ey.performance.android.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {
    public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
        // Registers the provide key, the members key, a singleton flag of true, and the class that
        // requires the binding.
        super("com.ey.performance.android.analytics.AnalyticsOverlayTrackingMonitor", "members/com.ey.performance.android.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
    }

    @Override
    public AnalyticsOverlayTrackingMonitor get() {
       return new AnalyticsOverlayTrackingMonitor();
    }
}
