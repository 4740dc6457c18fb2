package com.ey.performance.android.content;

import com.ey.performance.android.content.delegates.ContentLifecycleDelegateFactory;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.ey.performance.android.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger member injector for HtmlAssetView. It covers its own three fields and then delegates to
 * the DpsAbstractWebView members binding.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsAbstractWebView> _dpsAbstractWebView;

  public HtmlAssetView$$InjectAdapter() {
    super(null, "members/com.ey.performance.android.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.ey.performance.android.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ey.performance.android.utils.concurrent.ThreadUtils", HtmlAssetView.class);
    // Requested by members key, not by type, because only member injection is wanted from the
    // superclass.
    _dpsAbstractWebView = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.ey.performance.android.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
  }

  /**
   * Visits the classes that contribute dependencies to this binding.
   * @param getBindings a method to apply to each injected type.
   * @param injectMembersBindings set of bindings for injected members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    // The superclass binding is listed among the members dependencies so the graph links it first.
    injectMembersBindings.add(_dpsAbstractWebView);
  }

  /**
   * Injects any member fields annotated with @Inject.
   * @param object the instance to manipulate.
   */
  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // This class's own fields are assigned before the superclass's members are injected.
    _dpsAbstractWebView.injectMembers(object);
  }

}
