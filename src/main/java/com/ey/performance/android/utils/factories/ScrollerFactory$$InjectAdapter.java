/*
 * Dagger binding that supplies ScrollerFactory: the constructor registers the provider key, the
 * members key and the singleton flag, and get builds the factory through its no-argument
 * constructor.
 */
package com.ey.performance.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    super("com.ey.performance.android.utils.factories.ScrollerFactory", "members/com.ey.performance.android.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }

}
