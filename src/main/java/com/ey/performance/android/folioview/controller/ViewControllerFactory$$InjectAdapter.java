/*
 * Supplies the dependency-injection binding for ViewControllerFactory, both creating instances and
 * filling their injected fields. attach must run first, since it resolves the three bindings by
 * key string that get and injectMembers later read. getDependencies reports those bindings as
 * members-injection dependencies only, because the factory's constructor takes no arguments. get
 * builds the object with its no-argument constructor and then hands it to injectMembers.
 */
package com.ey.performance.android.folioview.controller;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation which uses
 * {@link javax.inject.Inject injected} constructors to provide instances for
 * {@code ViewControllerFactory}.  Members injection of all injectable fields of
 * {@code ViewControllerFactory} is also performed.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory>
                                                        implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {

  public ViewControllerFactory$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag and the
    // requiring class; true matches the @Singleton annotation on ViewControllerFactory.
    super("com.ey.performance.android.folioview.controller.ViewControllerFactory", "members/com.ey.performance.android.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", ViewControllerFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into getBindings, because construction needs
    // nothing and only the fields are injected.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    // Field injection happens after construction, so the constructor body cannot use the injected
    // fields.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewControllerFactory object) {
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }

  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
}
