/*
 * Links the singleton ModelObjectCache into the Dagger graph. attach resolves the ObjectGraph and
 * the members of the ReferenceObjectCache superclass. get then creates the cache with its
 * no-argument constructor, and injectMembers sets applicationGraph, which put later uses to inject
 * model objects.
 */
package com.ey.performance.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraphBinding;
  private Binding<ReferenceObjectCache> supertypeBinding;

  public ModelObjectCache$$InjectAdapter() {
    super("com.ey.performance.android.persistence.ModelObjectCache", "members/com.ey.performance.android.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override
  public void attach(Linker linker) {
    applicationGraphBinding = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class);
    supertypeBinding = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies because the constructor takes no arguments.
    injectMembersBindings.add(applicationGraphBinding);
    injectMembersBindings.add(supertypeBinding);
  }

  @Override
  public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ModelObjectCache object) {
    // If this is left unset, put throws a NullPointerException when it injects any PostConstruct
    // object whose shouldPostConstruct returns true.
    object.applicationGraph = applicationGraphBinding.get();
    supertypeBinding.injectMembers(object);
  }

}
