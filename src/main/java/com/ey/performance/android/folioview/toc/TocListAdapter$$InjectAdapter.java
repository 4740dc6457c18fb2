/*
 * Supplies Dagger with the members injector for TocListAdapter. attach asks the Linker for the
 * ThreadUtils binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its instance into the adapter's package-visible _threadUtils field. attach
 * must run before injectMembers, because _threadUtils stays null until then.
 */
package com.ey.performance.android.folioview.toc;

import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding() implementation for the members field injections of the
 * {@code com.ey.performance.android.folioview.toc.TocListAdapter} class.
 * 
 */
public final class TocListAdapter$$InjectAdapter extends
        Binding<TocListAdapter> implements MembersInjector<TocListAdapter>
{

    private Binding<ThreadUtils> _threadUtils;

    public TocListAdapter$$InjectAdapter()
    {
        // The null provide key and the members-prefixed key mean this binding only fills fields of
        // an adapter built elsewhere and never constructs one; false is the singleton flag.
        super(null,
                "members/com.ey.performance.android.folioview.toc.TocListAdapter",
                false, TocListAdapter.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _threadUtils = (Binding<ThreadUtils>)
                linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils",
                TocListAdapter.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(TocListAdapter object)
    {
        object._threadUtils = _threadUtils.get();
    }

}
