/*
 * Wires OverlayTracker's two injected fields through Dagger's Linker. attach resolves the
 * FolioViewUtils and TrackerService bindings by key, getDependencies reports them as
 * member-injection dependencies, and injectMembers copies their values into a tracker. attach must
 * run before injectMembers, since both binding fields stay null until then.
 */
package com.ey.performance.android.analytics.overlays;

import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Generated Injector for {@link OverlayTracker}
 *
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker>
		implements MembersInjector<OverlayTracker> {
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<TrackerService> _trackerService;

	public OverlayTracker$$InjectAdapter() {
		// The null first argument and the members/ key register this binding for member injection
		// of OverlayTracker only.
		super(null, "members/com.ey.performance.android.analytics.overlays.OverlayTracker", false,
				OverlayTracker.class);
	}

	@Override
	public void attach(Linker linker) {
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
				"com.ey.performance.android.folioview.controller.FolioViewUtils", OverlayTracker.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding(
				"com.ey.performance.android.analytics.TrackerService", OverlayTracker.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_trackerService);
	}

	@Override
	public void injectMembers(OverlayTracker object) {
		object._folioViewUtils = _folioViewUtils.get();
		object._trackerService = _trackerService.get();
	}
}
