/*
 * Dagger binding that both builds and member-injects SettingsApi. attach resolves the
 * TrackerService binding and the JsApiService members binding. get() passes the tracker to the
 * constructor and then runs injectMembers, which only delegates to the superclass binding.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code binder} for {@link SettingsApi} that provides instances and injects their members.
 */
public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi>
    implements MembersInjector<SettingsApi>, Provider<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    super("com.ey.performance.android.jsapi.SettingsApi", "members/com.ey.performance.android.jsapi.SettingsApi", false, SettingsApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.ey.performance.android.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.ey.performance.android.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The tracker is a constructor argument, so it goes in the get set; the superclass binding is
    // used only for member injection.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsApi get() {
    SettingsApi result = new SettingsApi(trackerService.get());
    // Member injection follows construction, so inherited JsApiService fields are set before the
    // instance is returned.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }

}
