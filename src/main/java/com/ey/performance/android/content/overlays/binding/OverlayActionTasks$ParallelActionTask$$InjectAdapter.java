/*
 * Fills the single BackgroundExecutor field of OverlayActionTasks.ParallelActionTask through
 * Dagger's members injection. The binding is resolved in attach and its value is copied into the
 * task in injectMembers, which needs attach to have run first.
 */
package com.ey.performance.android.content.overlays.binding;

import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger injection adapter
 * for type <code>com.ey.performance.android.content.overlays.binding.OverlayActionTasks$ParallelActionTask</code>.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
        // A null provide key makes this a members-only binding, so the task is built by its own
        // constructor and only its field is filled here.
        super(null, "members/com.ey.performance.android.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
        // ParallelActionTask calls the graph's inject in its constructor, so the executor is set
        // before run submits children to it.
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
