package com.ey.performance.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding representing a constructor.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    // There are no injected fields, so get() only calls the constructor. True marks the binding as
    // a singleton, matching @Singleton.
    super("com.ey.performance.android.utils.SharedPreferencesFactory", "members/com.ey.performance.android.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<SharedPreferencesFactory>}.
   */
  @Override
  public SharedPreferencesFactory get() {
    return new SharedPreferencesFactory();
  }

}
