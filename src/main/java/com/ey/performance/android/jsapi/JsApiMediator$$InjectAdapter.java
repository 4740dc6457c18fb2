package com.ey.performance.android.jsapi;

import com.ey.performance.android.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class used by Dagger to inject the dependencies of JsApiMediator
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator>
  implements MembersInjector<JsApiMediator> {
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    super(null, "members/com.ey.performance.android.jsapi.JsApiMediator", false, JsApiMediator.class);
  }

  /**
   * Used internally by Dagger to fetch the dependencies of
   * {@link com.ey.performance.android.jsapi.JsApiMediator} once all Bindings are in existence.
   */
  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects the dependencies of {@code object} with their fetched values.
   * This method is called by Dagger for you.
   */
  @Override
  public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }

}
