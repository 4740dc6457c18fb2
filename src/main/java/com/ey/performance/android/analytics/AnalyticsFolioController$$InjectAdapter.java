/*
 * Dagger 1 binding for AnalyticsFolioController. attach asks the Linker for the FolioViewUtils and
 * TrackerService bindings, and getDependencies reports both as members-injection dependencies. get
 * builds the controller with its no-argument constructor and then fills both fields through
 * injectMembers. attach must run before get or injectMembers, because both binding fields start
 * out null.
 */
package com.ey.performance.android.analytics;

import com.ey.performance.android.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This class is a generated Dagger class that injects com.ey.performance.android.analytics.AnalyticsFolioController.
 */
public final class AnalyticsFolioController$$InjectAdapter extends
        Binding<AnalyticsFolioController> implements MembersInjector<AnalyticsFolioController>,
        Provider<AnalyticsFolioController> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public AnalyticsFolioController$$InjectAdapter() {
        // The true argument marks the binding as a singleton, which matches the @Singleton
        // annotation on the controller.
        super("com.ey.performance.android.analytics.AnalyticsFolioController",
                "members/com.ey.performance.android.analytics.AnalyticsFolioController", true,
                AnalyticsFolioController.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
                "com.ey.performance.android.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding(
                "com.ey.performance.android.analytics.TrackerService", AnalyticsFolioController.class);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // Both dependencies go into fields, so nothing is added to the constructor-dependency set.
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public AnalyticsFolioController get() {
        AnalyticsFolioController result = new AnalyticsFolioController();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final AnalyticsFolioController object) {
        // The fields are assigned in the same order the bindings were requested in attach.
        object._folioViewUtils = _folioViewUtils.get();
        object._trackerService = _trackerService.get();
    }
}
