/*
 * Dagger binding that supplies BackgroundExecutor: the constructor registers the provider key, the
 * members key and the singleton flag, and get builds the executor through its no-argument
 * constructor.
 */
package com.ey.performance.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
  public BackgroundExecutor$$InjectAdapter() {
    super("com.ey.performance.android.utils.concurrent.BackgroundExecutor", "members/com.ey.performance.android.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }

}
