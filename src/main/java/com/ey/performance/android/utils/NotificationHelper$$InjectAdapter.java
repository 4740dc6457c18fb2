/*
 * Dagger singleton binding for NotificationHelper. It has no dependencies, so it overrides only
 * get, which calls the no-argument constructor.
 */
package com.ey.performance.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    super("com.ey.performance.android.utils.NotificationHelper", "members/com.ey.performance.android.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    return new NotificationHelper();
  }

}
