/*
 * Fills Section's static persistence manager from the dependency graph. attach asks the linker for
 * the PersistenceManager binding. inject must run after attach, and it stores that binding's
 * instance in the static field that Section.getDao reads.
 */
package com.ey.performance.android.model;

import com.ey.performance.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection of {@code com.ey.performance.android.model.Section}.
 */
public  final class Section$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  public Section$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", Section.class);
  }

  @Override public void inject() {
    Section._persistenceManager = _persistenceManager.get();
  }
}
