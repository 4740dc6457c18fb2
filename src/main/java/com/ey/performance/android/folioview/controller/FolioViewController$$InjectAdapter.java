/*
 * Dagger members-injection binding that fills the eleven @Inject fields of FolioViewController.
 * The linker first calls attach to look up one binding per dependency type by its fully qualified
 * class-name key, then getDependencies to learn those bindings. injectMembers then copies each
 * binding's get() result into the matching package-private field of the target. attach must run
 * before injectMembers, because the binding fields stay null until then.
 */
package com.ey.performance.android.folioview.controller;

import com.ey.performance.android.analytics.AnalyticsFolioController;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.MemoryManager;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.ey.performance.android.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * dagger injector for FolioViewController
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  /**
   * Binding fields are set by attach and only read by getDependencies and injectMembers; each is
   * named after the controller field it fills.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // A null provide key means this binding only injects members into an existing instance and
    // cannot construct one; false marks it as not a singleton.
    super(null, "members/com.ey.performance.android.folioview.controller.FolioViewController", false, FolioViewController.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Passing FolioViewController.class as the requiring object lets the linker name this class
    // when a dependency cannot be resolved.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.ey.performance.android.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.ey.performance.android.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ey.performance.android.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ey.performance.android.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.ey.performance.android.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.ey.performance.android.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ey.performance.android.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ey.performance.android.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ey.performance.android.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ey.performance.android.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * All eleven bindings go into the members-injection set and none into getBindings, since the
   * controller gets nothing through an injected constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * FolioViewController's constructor reads _viewFactory, _settingsService and _controllerFactory
   * right after injection, so every assignment here must finish before the constructor continues.
   */
  @Override public void injectMembers(FolioViewController object) {
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    // A field added to the controller with @Inject needs a matching binding field, request in
    // attach, entry in getDependencies and assignment here; otherwise it stays null.
    object._mediaManager = _mediaManager.get();
  }
}
