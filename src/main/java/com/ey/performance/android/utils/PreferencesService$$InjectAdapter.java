/*
 * Dagger singleton binding for PreferencesService. attach asks the linker for the
 * SharedPreferencesFactory binding, getDependencies reports it for graph checks, and get builds
 * the service from that factory's value.
 */
package com.ey.performance.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // The true argument marks this binding as a singleton, as the class's @Singleton annotation
    // asks.
    super("com.ey.performance.android.utils.PreferencesService", "members/com.ey.performance.android.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ey.performance.android.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    return new PreferencesService(sharedPreferencesFactory.get());
  }

}
