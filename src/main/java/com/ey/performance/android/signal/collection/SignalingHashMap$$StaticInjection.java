/*
 * Fills SignalingHashMap's static signal factory in two steps. attach() resolves the SignalFactory
 * binding through the linker, then inject() copies its instance into the static field, so inject()
 * must follow attach().
 */
package com.ey.performance.android.signal.collection;

public final class SignalingHashMap$$StaticInjection extends dagger.internal.StaticInjection {
  private dagger.internal.Binding<com.ey.performance.android.signal.SignalFactory> _signalFactory;

  @Override
  public void attach(dagger.internal.Linker linker) {
    _signalFactory = (dagger.internal.Binding<com.ey.performance.android.signal.SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", com.ey.performance.android.signal.collection.SignalingHashMap.class);
  }

  @Override
  public void inject() {
    // This must run before any SignalingHashMap is constructed.
    com.ey.performance.android.signal.collection.SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
