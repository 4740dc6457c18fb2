/*
 * Dagger binding that builds HtmlLibraryFragment objects and fills their three injected fields.
 * attach looks up the preference, settings and tracker service bindings by class-name key.
 * getDependencies reports those bindings as members-injection dependencies so the graph links them
 * first. get and injectMembers then copy each binding's value into the fragment's package-visible
 * fields. attach must run before the other methods, because until then the binding fields are
 * null.
 */
package com.ey.performance.android;

import com.ey.performance.android.analytics.TrackerServiceUtils;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The first key provides the class and the members/ key injects fields only. false marks the
    // binding as not a singleton, so each get returns a new fragment.
    super("com.ey.performance.android.HtmlLibraryFragment", "members/com.ey.performance.android.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ey.performance.android.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.ey.performance.android.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override
  public HtmlLibraryFragment get() {
    // The no-arg constructor already injects itself through the application graph, so the three
    // fields are set there and then set again by injectMembers.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HtmlLibraryFragment object) {
    // Only these three fields are assigned, because no superclass binding is requested for this
    // fragment.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }
}
