/*
 * Dagger members-only binding for CoverGridView. attach resolves the DeviceUtils, SettingsService,
 * LibraryModel and AssetUtils bindings by key string, getDependencies lists them for linking, and
 * injectMembers fills the four package-visible fields. There is no superclass binding and no
 * Provider, so the graph never constructs the view; instead, the view's constructors call the
 * application graph's inject on themselves.
 */
package com.ey.performance.android.library;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.utils.AssetUtils;
import com.ey.performance.android.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code binder} for {@link CoverGridView} that injects its members.
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView>
    implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    super(null, "members/com.ey.performance.android.library.CoverGridView", false, CoverGridView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.ey.performance.android.utils.AssetUtils", CoverGridView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }

  @Override
  public void injectMembers(CoverGridView object) {
    // All four fields are set before injectMembers returns; the view's constructors rely on this
    // when they then read settings and subscribe to the model.
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }

}
