package com.ey.performance.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A manifest of {@code @Inject}-annotated constructors and fields.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

  /**
   * Singleton binding with no dependencies, so it needs no attach or getDependencies override.
   */
  public TimeUtils$$InjectAdapter() {
    super("com.ey.performance.android.utils.TimeUtils", "members/com.ey.performance.android.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * Returns the fully-initialized instance, with dependencies and
   * members injected.
   */
  @Override
  public TimeUtils get() {
    TimeUtils result = new TimeUtils();
    return result;
  }

}
