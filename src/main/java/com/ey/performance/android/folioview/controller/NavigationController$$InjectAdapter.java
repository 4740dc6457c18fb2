/*
 * Dagger binding that builds NavigationController and fills its four injected fields. attach must
 * run first: it asks the Linker for each dependency's binding by key, getDependencies reports
 * those bindings for graph checks, and get or injectMembers then read values from them. Creation
 * uses the no-argument constructor followed by field injection.
 */
package com.ey.performance.android.folioview.controller;

import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code NavigationController}.
 */
public final class NavigationController$$InjectAdapter
    extends Binding<NavigationController>
    implements MembersInjector<NavigationController>, Provider<NavigationController> {

  /**
   * Null until attach resolves them; get and injectMembers dereference them, so calling either
   * before attach throws NullPointerException.
   */
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public NavigationController$$InjectAdapter() {
    // Provide key, members-injection key, a singleton flag of true to match @Singleton, and the
    // class that requires these bindings.
    super(
        "com.ey.performance.android.folioview.controller.NavigationController",
        "members/com.ey.performance.android.folioview.controller.NavigationController",
        true,
        NavigationController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names NavigationController as the requiring class. The unchecked casts rely on
    // each key naming the same type as its field.
    _folioViewUtils = (Binding<FolioViewUtils>)
        linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>)
        linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>)
        linker.requestBinding("com.ey.performance.android.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)
        linker.requestBinding("com.ey.performance.android.utils.ExternalIntentHandler", NavigationController.class);

  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are members-injection dependencies; getBindings stays empty because the constructor
    // takes no arguments.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_externalIntentHandler);

  }

  @Override
  public NavigationController get() {
    NavigationController result = new NavigationController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NavigationController object) {
    // Writes package-private fields directly, so this adapter must stay in NavigationController's
    // package.
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();

  }
}
