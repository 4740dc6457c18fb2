/*
 * Fills the static PersistenceManager field of BaseSectionDownload. attach looks up the binding
 * through the Linker, and inject later writes the bound value into the field, so attach must run
 * first.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A static-injection binding representing static members injected into {@link com.ey.performance.android.library.operation.BaseSectionDownload}.
 */
public final class BaseSectionDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", BaseSectionDownload.class);
  }

  /**
   * Sets the static fields of {@link com.ey.performance.android.library.operation.BaseSectionDownload}.
   */
  @Override
  public void inject() {
    // The field is static, so one value is shared by every BaseSectionDownload instance.
    BaseSectionDownload._persistenceManager = _persistenceManager.get();
  }
}
