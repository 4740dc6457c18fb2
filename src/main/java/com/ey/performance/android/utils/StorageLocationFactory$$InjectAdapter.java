package com.ey.performance.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding representing a constructor.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    // There are no injected fields, so get() only calls the constructor. True marks the binding as
    // a singleton, matching @Singleton.
    super("com.ey.performance.android.utils.StorageLocationFactory", "members/com.ey.performance.android.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<StorageLocationFactory>}.
   */
  @Override
  public StorageLocationFactory get() {
    return new StorageLocationFactory();
  }

}
