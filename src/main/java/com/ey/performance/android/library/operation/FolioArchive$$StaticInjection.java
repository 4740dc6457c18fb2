/*
 * Sets FolioArchive's static PersistenceManager from the object graph: attach resolves the
 * binding, then inject writes the static field. FolioArchive.getDao reads that field, so inject
 * must run before the first DAO lookup.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioArchive$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", FolioArchive.class);
    }

    @Override public void inject() {
        FolioArchive._persistenceManager = _persistenceManager.get();
    }
}
