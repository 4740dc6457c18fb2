/*
 * Fills Subscription's static persistence manager from the dependency graph. attach requests the
 * PersistenceManager binding from the linker. inject relies on attach having already run, and it
 * assigns the binding's instance to Subscription's static field.
 */
package com.ey.performance.android.model;

import com.ey.performance.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection of {@code com.ey.performance.android.model.Subscription}.
 */
public  final class Subscription$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  public Subscription$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", Subscription.class);
  }

  @Override public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
