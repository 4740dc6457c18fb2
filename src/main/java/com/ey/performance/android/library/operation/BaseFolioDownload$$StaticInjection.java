/*
 * Sets the static PersistenceManager field of BaseFolioDownload from the object graph: attach
 * looks up the binding by type name, and inject, which must follow it, assigns the value once for
 * the whole class.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
