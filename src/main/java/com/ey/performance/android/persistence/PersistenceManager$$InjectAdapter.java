/*
 * Links the singleton PersistenceManager into the Dagger graph. attach resolves bindings for
 * ModelObjectCache and ApplicationOpenHelper, and get builds the manager with its empty
 * constructor and then sets both fields through injectMembers. Both fields must be set before
 * createDao is called, because it reads the helper's connection source and gives the shared cache
 * to each DAO.
 */
package com.ey.performance.android.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Inject Adapter
 */
public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> modelObjectCacheBinding;
  /**
   * No supertype binding is kept, because PersistenceManager extends only Object.
   */
  private Binding<ApplicationOpenHelper> helperBinding;

  public PersistenceManager$$InjectAdapter() {
    super("com.ey.performance.android.persistence.PersistenceManager", "members/com.ey.performance.android.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  @Override
  public void attach(Linker linker) {
    modelObjectCacheBinding = (Binding<ModelObjectCache>) linker.requestBinding("com.ey.performance.android.persistence.ModelObjectCache", PersistenceManager.class);
    helperBinding = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.ey.performance.android.persistence.ApplicationOpenHelper", PersistenceManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are listed as member-injection dependencies because the constructor takes none.
    injectMembersBindings.add(modelObjectCacheBinding);
    injectMembersBindings.add(helperBinding);
  }

  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PersistenceManager object) {
    // Both requested bindings are singletons, so every DAO created by this manager shares one
    // cache and one database helper.
    object._modelObjectCache = modelObjectCacheBinding.get();
    object._helper = helperBinding.get();
  }

}
