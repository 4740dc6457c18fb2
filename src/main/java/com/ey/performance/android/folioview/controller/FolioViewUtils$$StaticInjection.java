/*
 * Fills the static DeviceUtils field of FolioViewUtils in two steps: attach asks the linker for
 * the DeviceUtils binding by its class-name key, then inject takes an instance from it.
 */
package com.ey.performance.android.folioview.controller;

import com.ey.performance.android.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection for {@link FolioViewUtils}.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {

  private Binding<com.ey.performance.android.utils.DeviceUtils> _deviceUtils;

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "com.ey.performance.android.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override
  public void inject() {
    // Must follow attach, because _deviceUtils stays null until attach has run.
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
