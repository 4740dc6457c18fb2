/*
 * Dagger binding that builds ActivityLifecycleService through its constructor, passing in the
 * application and a SignalFactory. attach() first resolves both bindings through the linker,
 * getDependencies() reports them as constructor-time needs, and get() reads both and calls the
 * constructor.
 */
package com.ey.performance.android.utils;

import dagger.internal.Binding;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<com.ey.performance.android.utils.ActivityLifecycleService>
    implements javax.inject.Provider<com.ey.performance.android.utils.ActivityLifecycleService>
{
  private Binding<com.ey.performance.android.MainApplication> app;
  private Binding<com.ey.performance.android.signal.SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton annotation on the
    // service.
    super("com.ey.performance.android.utils.ActivityLifecycleService", "members/com.ey.performance.android.utils.ActivityLifecycleService", true, com.ey.performance.android.utils.ActivityLifecycleService.class);
  }

  
  @Override
  public void attach(dagger.internal.Linker linker) {
    app = (Binding<com.ey.performance.android.MainApplication>) linker.requestBinding("com.ey.performance.android.MainApplication", com.ey.performance.android.utils.ActivityLifecycleService.class);
    signalFactory = (Binding<com.ey.performance.android.signal.SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", com.ey.performance.android.utils.ActivityLifecycleService.class);
  }

  
  @Override
  public void getDependencies(java.util.Set<dagger.internal.Binding<?>> getBindings, java.util.Set<dagger.internal.Binding<?>> injectMembersBindings) {
    // These go into getBindings rather than injectMembersBindings because both values are
    // constructor arguments, not injected fields.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  
  @Override
  public com.ey.performance.android.utils.ActivityLifecycleService get() {
    // The constructor registers a lifecycle listener with the application, so every instance built
    // here adds one more listener.
    com.ey.performance.android.utils.ActivityLifecycleService result = new com.ey.performance.android.utils.ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }

  
}
