/*
 * Binds ExternalIntentHandler as a singleton in the injection graph. It both supplies new
 * instances and injects fields into existing ones. The linker calls attach to resolve the
 * TrackerService binding, and getDependencies then reports that binding as a members dependency.
 * Both get and injectMembers read the binding that attach sets, so attach must run first.
 */
package com.ey.performance.android.utils;

import com.ey.performance.android.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} for {@link ExternalIntentHandler}.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler>
{
    private Binding<TrackerService> _trackerService;

    public ExternalIntentHandler$$InjectAdapter()
    {
        super("com.ey.performance.android.utils.ExternalIntentHandler", "members/com.ey.performance.android.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ey.performance.android.analytics.TrackerService", ExternalIntentHandler.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_trackerService);
    }

    @Override
    public ExternalIntentHandler get()
    {
        ExternalIntentHandler result = new ExternalIntentHandler();
        // The handler's constructor already injects itself from the application graph. This call
        // then assigns the tracker field again from the attached binding.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ExternalIntentHandler object)
    {
        object._trackerService = _trackerService.get();
    }
}
