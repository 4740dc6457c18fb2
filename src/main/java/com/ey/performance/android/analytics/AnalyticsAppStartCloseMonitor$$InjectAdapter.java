/*
 * Dagger 1 binding for AnalyticsAppStartCloseMonitor. attach asks the Linker for the
 * SharedPreferencesFactory binding, and getDependencies reports it. get builds the monitor with
 * its no-argument constructor and then sets the factory field through injectMembers. attach must
 * run before get or injectMembers, or the binding field is still null.
 */
package com.ey.performance.android.analytics;

import com.ey.performance.android.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is a generated Dagger class that injects
 * com.ey.performance.android.analytics.AnalyticsAppStartCloseMonitor.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter
        extends
        Binding<AnalyticsAppStartCloseMonitor> implements MembersInjector<AnalyticsAppStartCloseMonitor>,
        Provider<AnalyticsAppStartCloseMonitor> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

    public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
        // Passes the provide key, the members key, true to mark the binding as a singleton, and
        // the class that requires it.
        super("com.ey.performance.android.analytics.AnalyticsAppStartCloseMonitor",
                "members/com.ey.performance.android.analytics.AnalyticsAppStartCloseMonitor", true,
                AnalyticsAppStartCloseMonitor.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
                "com.ey.performance.android.utils.SharedPreferencesFactory",
                AnalyticsAppStartCloseMonitor.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Listed only as a members-injection dependency, since the constructor takes no arguments
        // and the factory goes into a field.
        injectMembersBindings.add(_sharedPreferencesFactory);
    }

    @Override
    public AnalyticsAppStartCloseMonitor get() {
        AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final AnalyticsAppStartCloseMonitor object) {
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }
}
