/*
 * Provides and injects the FolioFactory. attach looks up the ObjectGraph binding, and get builds a
 * factory with the no-argument constructor and injects it at once, so applicationGraph is set
 * before the factory is handed out.
 */
package com.ey.performance.android.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements Provider<FolioFactory>, MembersInjector<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // Both a provide key and a members key are given, and the true flag marks the binding as a
    // singleton, so one factory instance is reused.
    super("com.ey.performance.android.model.FolioFactory", "members/com.ey.performance.android.model.FolioFactory", true, FolioFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override
  public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }
}
