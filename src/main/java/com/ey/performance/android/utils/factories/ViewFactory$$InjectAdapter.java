/*
 * Dagger binding that supplies ViewFactory: the constructor registers the provider and members
 * keys with the singleton flag, and get calls the no-argument constructor.
 */
package com.ey.performance.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {
  public ViewFactory$$InjectAdapter() {
    super("com.ey.performance.android.utils.factories.ViewFactory", "members/com.ey.performance.android.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    return new ViewFactory();
  }

}
