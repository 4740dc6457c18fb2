/*
 * Dagger binding that fills the injected SignalFactory field of a ContentViewModel; it can inject
 * members but cannot create instances.
 */
package com.ey.performance.android.folioview.model;

import com.ey.performance.android.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for members injection of base classes or sub classes of {@link ContentViewModel}.
 *
 * @see ContentViewModel
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // A null provide key registers members injection only, under the members/ key, and false means
    // no singleton scope.
    super(null, "members/com.ey.performance.android.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", ContentViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The factory counts as a members-injection dependency because it is assigned to a field, not
    // passed to a constructor; attach must run first or null is added.
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(ContentViewModel contentviewmodel) {
    contentviewmodel._signalFactory = _signalFactory.get();
  }

}
