/*
 * Dagger binding that builds AlertUtils with its no-argument constructor and then fills its three
 * injected fields. attach() resolves the PreferencesService, NetworkUtils and ThreadUtils
 * bindings, and getDependencies() reports them as member-injection needs. get() constructs the
 * object and passes it to injectMembers(), which copies each binding's instance into the matching
 * field. Because the class also implements MembersInjector, the same field filling can be applied
 * to an instance created elsewhere.
 */
package com.ey.performance.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;

public final class AlertUtils$$InjectAdapter extends Binding<com.ey.performance.android.utils.AlertUtils>
    implements MembersInjector<com.ey.performance.android.utils.AlertUtils>, javax.inject.Provider<com.ey.performance.android.utils.AlertUtils>
{
  private Binding<com.ey.performance.android.utils.PreferencesService> _preferencesService;
  private Binding<com.ey.performance.android.utils.NetworkUtils> _networkUtils;
  private Binding<com.ey.performance.android.utils.concurrent.ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the @Singleton annotation on
    // AlertUtils.
    super("com.ey.performance.android.utils.AlertUtils", "members/com.ey.performance.android.utils.AlertUtils", true, com.ey.performance.android.utils.AlertUtils.class);
  }

  
  @Override
  public void attach(dagger.internal.Linker linker) {
    _preferencesService = (Binding<com.ey.performance.android.utils.PreferencesService>) linker.requestBinding("com.ey.performance.android.utils.PreferencesService", com.ey.performance.android.utils.AlertUtils.class);
    _networkUtils = (Binding<com.ey.performance.android.utils.NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", com.ey.performance.android.utils.AlertUtils.class);
    _threadUtils = (Binding<com.ey.performance.android.utils.concurrent.ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", com.ey.performance.android.utils.AlertUtils.class);
  }

  
  @Override
  public void getDependencies(java.util.Set<dagger.internal.Binding<?>> getBindings, java.util.Set<dagger.internal.Binding<?>> injectMembersBindings) {
    // These go into injectMembersBindings because the values are assigned to fields after
    // construction, not passed to the constructor.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public com.ey.performance.android.utils.AlertUtils get() {
    com.ey.performance.android.utils.AlertUtils result = new com.ey.performance.android.utils.AlertUtils();
    // Fields are set only after the constructor returns, so the constructor itself cannot use
    // them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.ey.performance.android.utils.AlertUtils object) {
    // Assigns package-private fields directly, which only works from within the same package as
    // AlertUtils.
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
