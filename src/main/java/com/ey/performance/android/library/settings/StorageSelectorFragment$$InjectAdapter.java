package com.ey.performance.android.library.settings;

import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.PreferencesService;
import com.ey.performance.android.utils.StorageUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection of the fields and methods of StorageSelectorFragment.
 * This binding uses two injection techniques for non-private injections. Field injections are
 * performed directly without calling any setter method that its superclass might have defined.
 * Applicable method injections are delegated to its superclass, which might itself have method
 * injections to perform.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  public StorageSelectorFragment$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, the singleton flag and the
    // class. The flag is false, so each get() builds a new fragment.
    super("com.ey.performance.android.library.settings.StorageSelectorFragment", "members/com.ey.performance.android.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * This method is invoked to initialize the Binding with the Linker. This ordinarily
   * involves in asking the linker to provide dependencies bindings that this binding depends on.
   */
  @Override
  public void attach(Linker linker) {
    // Dependencies are requested by fully qualified class name, and the fragment class is passed
    // as the requester. The names must match the keys that the providing module binds.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ey.performance.android.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ey.performance.android.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /**
   * This method is used to provide the list of bindings that will have injections performed.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are field injections, not constructor parameters, so only injectMembersBindings is
    // filled and getBindings stays empty.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public StorageSelectorFragment get() {
    // The fragment constructor already injects itself through the application graph. injectMembers
    // then assigns the same fields again, and the later assignment is the one kept.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * This method injects dependencies into the provided {@code object}.
   */
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // Direct assignment requires these fragment fields to stay non-private.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
