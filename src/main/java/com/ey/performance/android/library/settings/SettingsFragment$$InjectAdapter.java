/*
 * Dagger binding for SettingsFragment that looks up the settings service, storage utilities and
 * file utilities by key, reports them as members-injection dependencies and assigns them to the
 * fragment's package-private fields. attach has to run before get or injectMembers, since both
 * read the bindings it stores; get builds a fragment with the no-argument constructor and then
 * injects it.
 */
package com.ey.performance.android.library.settings;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public SettingsFragment$$InjectAdapter() {
    // The second key, with the members/ prefix, serves members injection; false marks the binding
    // as not a singleton.
    super("com.ey.performance.android.library.settings.SettingsFragment", "members/com.ey.performance.android.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", SettingsFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ey.performance.android.utils.StorageUtils", SettingsFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", SettingsFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go to the members-injection set and none to the get set, because the fragment's
    // constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsFragment object) {
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }

}
