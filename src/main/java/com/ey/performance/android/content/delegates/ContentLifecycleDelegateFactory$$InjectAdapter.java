/*
 * Supplies ContentLifecycleDelegateFactory instances to the Dagger object graph: the constructor
 * registers the binding's keys, and get() builds a new factory through its no-argument
 * constructor, which needs no injected dependencies.
 */
package com.ey.performance.android.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Adapter class for instantiating a ContentLifecycleDelegateFactory using Dagger.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching the factory's @Singleton
    // annotation.
    super("com.ey.performance.android.content.delegates.ContentLifecycleDelegateFactory", "members/com.ey.performance.android.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    return new ContentLifecycleDelegateFactory();
  }

}
