/*
 * Builds OverlayBindingActionService for Dagger: attach resolves a BackgroundExecutor binding for
 * the constructor argument and an ActivityLifecycleService binding for field injection.
 * getDependencies reports the two as construction and member dependencies. get constructs the
 * service and then injects its field.
 */
package com.ey.performance.android.content.overlays.binding;

import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements
        MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<ActivityLifecycleService> field__activityLifecycleService;

  public OverlayBindingActionService$$InjectAdapter() {
    // The first key provides instances and the members/ key serves member injection. In Dagger's
    // Binding constructor, true is the singleton flag, which matches @Singleton on the service.
    super("com.ey.performance.android.content.overlays.binding.OverlayBindingActionService", "members/com.ey.performance.android.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }
  @Override
  public void attach(Linker linker) {
    // attach must run before get or injectMembers, because both binding fields stay null until the
    // linker resolves them here.
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    field__activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ey.performance.android.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_executor);
    injectMembersBindings.add(field__activityLifecycleService);
  }
  @Override
  public OverlayBindingActionService get() {
    // The executor is resolved on each call, so every construction gets it straight from its
    // binding.
    OverlayBindingActionService result = new OverlayBindingActionService(parameter_executor.get());
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(OverlayBindingActionService object) {
    // This runs only after the constructor returns, while the service's constructor already reads
    // this field through its own graph injection.
    object._activityLifecycleService = field__activityLifecycleService.get();
  }
}
