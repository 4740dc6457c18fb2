/*
 * Sets BitmapFactory's static DeviceUtils field: attach looks up the binding by key, then inject
 * writes its value into the static field, which every instance shares.
 */
package com.ey.performance.android.image;

import com.ey.performance.android.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
