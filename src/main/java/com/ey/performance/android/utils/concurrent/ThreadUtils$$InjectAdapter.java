/*
 * Dagger binding that supplies ThreadUtils: the constructor registers the provider and members
 * keys with the singleton flag, and get calls the no-argument constructor.
 */
package com.ey.performance.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {
  public ThreadUtils$$InjectAdapter() {
    super("com.ey.performance.android.utils.concurrent.ThreadUtils", "members/com.ey.performance.android.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }

}
