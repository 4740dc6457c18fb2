/*
 * Dagger members-injection adapter that fills the injected SignalFactory field of
 * CustomVideoControls. attach resolves the binding through the Linker, getDependencies reports it
 * as a member dependency, and injectMembers copies its value into the instance.
 */
package com.ey.performance.android.content.overlays;

import com.ey.performance.android.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;

  public CustomVideoControls$$InjectAdapter() {
    super(null, "members/com.ey.performance.android.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", CustomVideoControls.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(CustomVideoControls object) {
    // Needs attach to have run first; until then _signalFactory is null and this call throws.
    object._signalFactory = _signalFactory.get();
  }
}
