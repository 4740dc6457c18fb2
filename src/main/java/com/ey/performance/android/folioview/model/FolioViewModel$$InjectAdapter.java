/*
 * Dagger binding that builds FolioViewModel through its constructor: attach resolves the
 * OverlayBindingActionService and SignalFactory bindings, getDependencies reports them, and get
 * passes their values to the constructor.
 */
package com.ey.performance.android.folioview.model;

import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for injecting @{@link Inject} annotated constructors and all injectable fields.
 *
 * @see FolioViewModel
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // Registers both the provide key and the members key, with true marking singleton scope to
    // match the class annotation.
    super("com.ey.performance.android.folioview.model.FolioViewModel", "members/com.ey.performance.android.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.ey.performance.android.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", FolioViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the get set because they are constructor arguments, not injected fields.
    getBindings.add(bindingService);
    getBindings.add(signalFactory);
  }

  @Override
  public FolioViewModel get() {
    // Creates a new instance on each call; sharing one instance depends on the singleton flag set
    // in the constructor.
    return new FolioViewModel(bindingService.get(), signalFactory.get());
  }

}
