/*
 * Dagger binding that supplies StreamFactory: the constructor registers the provider and members
 * keys with the singleton flag, and get builds the factory with its no-argument constructor.
 */
package com.ey.performance.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    super("com.ey.performance.android.utils.factories.StreamFactory", "members/com.ey.performance.android.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    return new StreamFactory();
  }

}
