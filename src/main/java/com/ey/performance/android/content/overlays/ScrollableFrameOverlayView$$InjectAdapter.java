/*
 * Performs field injection for ScrollableFrameOverlayView inside a Dagger object graph. attach
 * asks the Linker for the bindings behind the three injected fields. getDependencies reports those
 * bindings as members-injection dependencies. injectMembers copies each binding's current value
 * into the target's package-visible fields. attach must run before injectMembers, because the
 * binding fields stay null until then and injectMembers would fail on them.
 */
package com.ey.performance.android.content.overlays;

import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing field-injected members. Field injections are a bit awkward: we need to
 * inject a linked field instance into an existing object, instead of getting a new object directly.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView>
    implements MembersInjector<ScrollableFrameOverlayView> {

    private Binding<ViewFactory> _viewFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<FolioViewUtils> _folioViewUtils;

    public ScrollableFrameOverlayView$$InjectAdapter() {
        // A null provide key with a "members/" key means this binding only fills fields of an
        // existing instance; it never creates one, and it is not a singleton.
        super(null, "members/com.ey.performance.android.content.overlays.ScrollableFrameOverlayView", false,
            ScrollableFrameOverlayView.class);
    }

    @Override public void attach(Linker linker) {
        _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.ey.performance.android.utils.factories.ViewFactory",
            ScrollableFrameOverlayView.class);
        _overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("com.ey.performance.android.content.overlays.OverlayFactory",
            ScrollableFrameOverlayView.class);
        _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils",
            ScrollableFrameOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are added as members-injection dependencies rather than get dependencies because
        // they feed field assignments, not construction.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_overlayFactory);
        injectMembersBindings.add(_folioViewUtils);
    }

    @Override public void injectMembers(ScrollableFrameOverlayView object) {
        object._viewFactory = _viewFactory.get();
        object._overlayFactory = _overlayFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
    }
}
