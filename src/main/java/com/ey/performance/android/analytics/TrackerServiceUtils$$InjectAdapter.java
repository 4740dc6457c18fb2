/*
 * Supplies TrackerServiceUtils to the dependency graph. attach resolves its two constructor
 * dependencies through the linker, getDependencies reports them, and get builds an instance from
 * their current values, so attach must run before get.
 */
package com.ey.performance.android.analytics;

import com.ey.performance.android.utils.AlertUtils;
import com.ey.performance.android.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link TrackerServiceUtils}'s members.
 */
public final class TrackerServiceUtils$$InjectAdapter
    extends Binding<TrackerServiceUtils>
    implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding as singleton, and the
    // class that requires it.
    super("com.ey.performance.android.analytics.TrackerServiceUtils", "members/com.ey.performance.android.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.ey.performance.android.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.ey.performance.android.utils.PreferencesService", TrackerServiceUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(alertUtils);
    getBindings.add(preferenceService);
  }

  @Override
  public TrackerServiceUtils get() {
    // Each call constructs a fresh instance; reuse depends on the singleton flag given to the
    // superclass.
    TrackerServiceUtils result = new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
    return result;
  }
}
