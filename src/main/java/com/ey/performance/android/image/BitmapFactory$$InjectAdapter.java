/*
 * Creates and fills BitmapFactory instances for the Dagger object graph. attach must run first to
 * look up one binding per dependency by its key string. getDependencies hands these bindings to
 * the linker. get builds an instance, and injectMembers copies each binding's value into the
 * matching field.
 */
package com.ey.performance.android.image;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.content.MemoryManager;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.utils.BitmapUtils;
import com.ey.performance.android.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory>, MembersInjector<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The first key serves provisions and the second serves member injection; true marks the
    // binding as a singleton, so the graph shares one instance.
    super("com.ey.performance.android.image.BitmapFactory", "members/com.ey.performance.android.image.BitmapFactory", true, BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names BitmapFactory as the class that needs the binding; the casts to typed
    // bindings are unchecked.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ey.performance.android.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.ey.performance.android.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.ey.performance.android.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ey.performance.android.content.MemoryManager", BitmapFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the member-injection set because they are assigned to fields after
    // construction, not passed to a constructor.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public BitmapFactory get() {
    // The fields stay unset until injectMembers returns.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapFactory object) {
    // Calling this before attach fails, because the binding fields are still null.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
