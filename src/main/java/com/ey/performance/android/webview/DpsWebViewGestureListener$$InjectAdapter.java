/*
 * Dagger members-only binding for DpsWebViewGestureListener. It fills the TrackerService field,
 * then delegates to the superclass binding so inherited injected members are set too. attach must
 * run before injectMembers.
 */
package com.ey.performance.android.webview;

import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    // The null provide key means this binding can only inject an existing instance and cannot
    // construct one.
    super(null, "members/com.ey.performance.android.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ey.performance.android.analytics.TrackerService", DpsWebViewGestureListener.class);
    // Requests the superclass members binding by its members key, with the extra flags passed as
    // false and true.
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/com.ey.performance.android.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    // The own field is set first, then the superclass members.
    supertype.injectMembers(object);
  }

}
