package com.ey.performance.android.content;

import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger member injector for CrossfadeView. The constructor calls inject(this), which lands here
 * to fill _threadUtils.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    // No provides key and not a singleton: the graph only injects members into instances built
    // elsewhere.
    super(null, "members/com.ey.performance.android.content.CrossfadeView", false, CrossfadeView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Resolved by key string, which must match the injected field's type name.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  /**
   * Visits the classes that contribute dependencies to this binding.
   * @param getBindings a method to apply to each injected type.
   * @param injectMembersBindings set of bindings for injected members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any member fields annotated with @Inject.
   * @param object the instance to manipulate.
   */
  @Override
  public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }

}
