/*
 * Injects the six dependency fields of OverlayActionTasks.OpenLinkActionTask through Dagger's
 * members injection. attach looks up one binding per dependency by its fully qualified class name.
 * getDependencies reports those bindings so the graph can be checked, for example for cycles.
 * injectMembers copies each binding's value into the task's fields, so attach must have run first,
 * because the binding fields start out null.
 */
package com.ey.performance.android.content.overlays.binding;

import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger injection adapter
 * for type <code>com.ey.performance.android.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask</code>.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
    /**
     * Holds one binding per injected field of the task; attach fills them in and injectMembers
     * reads them.
     */
    private Binding<NavigationController> _navigationController;
    private Binding<TrackerService> _trackerService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<FileUtils> _fileUtils;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;

    public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
        // The provide key is null and the members key carries the "members/" prefix, so this
        // binding only fills fields on an existing task and never constructs one; the false
        // argument marks it as not a singleton.
        super(null, "members/com.ey.performance.android.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // The second argument names the class that needs the binding, which Dagger uses when it
        // reports a binding that cannot be found.
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.ey.performance.android.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
        _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ey.performance.android.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.ey.performance.android.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into the members-injection set and none into getBindings, since the task
        // receives nothing through its constructor.
        injectMembersBindings.add(_navigationController);
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
        // Each get() asks the linked binding for an instance; the task's constructor calls the
        // graph's inject, which is where these fields get their values before the constructor
        // reads _fileUtils and _folioViewModel.
        object._navigationController = _navigationController.get();
        object._trackerService = _trackerService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._fileUtils = _fileUtils.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
    }
}
