/*
 * Dagger members-injection adapter that fills six injected fields of an existing
 * DpsAbstractWebView. attach looks up one binding per field through the Linker, getDependencies
 * reports those bindings, and injectMembers copies each binding's value into the matching field.
 * attach has to run before injectMembers, because the binding fields stay null until then.
 */
package com.ey.performance.android.webview;

import com.ey.performance.android.folioview.gesture.FolioViewGestureDetector;
import com.ey.performance.android.folioview.gesture.FolioViewGestureListener;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<FolioViewGestureListener> _centralGestureListener;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<WebViewUtils> _webViewUtils;

  /**
   * The provide key is null, so this binding can only inject into an instance built elsewhere and
   * cannot create one; false marks it as not a singleton.
   */
  public DpsAbstractWebView$$InjectAdapter() {
    super(null, "members/com.ey.performance.android.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and DpsAbstractWebView.class is passed as the
    // class making the request.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", DpsAbstractWebView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.ey.performance.android.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
    _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.ey.performance.android.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ey.performance.android.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", DpsAbstractWebView.class);
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.ey.performance.android.web.WebViewUtils", DpsAbstractWebView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into the members-injection set and none into getBindings, because this
    // adapter only assigns fields and never constructs anything.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_centralGestureListener);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(DpsAbstractWebView object) {
    // Each field takes whatever its binding's get() returns at the time of the call.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._centralGestureListener = _centralGestureListener.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._webViewUtils = _webViewUtils.get();
  }
}
