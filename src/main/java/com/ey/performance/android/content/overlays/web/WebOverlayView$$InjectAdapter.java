/*
 * Dagger members-injection binding for WebOverlayView. attach looks up a binding for
 * ContentLifecycleDelegateFactory and the members binding of DpsAbstractWebView. getDependencies
 * reports both as injection dependencies. injectMembers fills the factory field and then hands the
 * object to the supertype binding. attach must run before injectMembers, because both binding
 * fields stay null until then.
 */
package com.ey.performance.android.content.overlays.web;

import com.ey.performance.android.content.delegates.ContentLifecycleDelegateFactory;
import com.ey.performance.android.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link WebOverlayView}
 * Injects its members and those of its supertype.
 * 
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements
    MembersInjector<WebOverlayView>
{
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView>              supertype;

  public WebOverlayView$$InjectAdapter()
  {
    // The null provide key and the "members/" key mean this binding only injects fields into an
    // existing instance and never constructs one; false marks it as not a singleton.
    super(null, "members/com.ey.performance.android.content.overlays.web.WebOverlayView", false,
        WebOverlayView.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker
        .requestBinding(
            "com.ey.performance.android.content.delegates.ContentLifecycleDelegateFactory",
            WebOverlayView.class);
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding(
        "members/com.ey.performance.android.webview.DpsAbstractWebView", WebOverlayView.class,
        false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
  {
    injectBindings.add(_contentLifecycleDelegateFactory);
    // Nothing goes into getBindings because no constructor arguments are injected.
    injectBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object)
  {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // The supertype's members are injected after this class's own field.
    supertype.injectMembers(object);
  }

}
