package com.ey.performance.android.model;

import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.ey.performance.android.model.Subscription}'s constructor and
 * members.
 */
public  final class Subscription$$InjectAdapter extends Binding<Subscription>
    implements MembersInjector<Subscription>, Provider<Subscription> {
  /**
   * postConstruct needs _signalFactory to create the change signal, and validateKey needs
   * _libraryModel.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("com.ey.performance.android.model.Subscription", "members/com.ey.performance.android.model.Subscription", false, Subscription.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.ey.performance.android.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", Subscription.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graphs.
   */
  @Override
  public void getDependencies(
          Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These must be the same bindings injectMembers reads, so the dependency graph knows about
    // both.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  /**
   * Creates a new instance of the injected class.
   */
  @Override public Subscription get() {
    // Built with the no-argument constructor, so the instance starts marked as persisted.
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance of Subscription.
   */
  @Override public void injectMembers(Subscription object) {
    object._signalFactory = (SignalFactory)_signalFactory.get();
    object._libraryModel = (LibraryModel)_libraryModel.get();
  }
}
