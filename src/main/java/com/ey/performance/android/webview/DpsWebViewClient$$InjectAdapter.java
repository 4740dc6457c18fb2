/*
 * Dagger binding for DpsWebViewClient. attach resolves the NetworkUtils and NavigationController
 * bindings through the Linker, getDependencies reports them, and injectMembers copies their
 * current values into the client's package-private fields. attach must run before get or
 * injectMembers, since both read the fields it sets.
 */
package com.ey.performance.android.webview;

import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<NavigationController> _navigationController;

  public DpsWebViewClient$$InjectAdapter() {
    // Both provide and members keys are given, and false marks the binding as not a singleton, so
    // each get() builds a new client.
    super("com.ey.performance.android.webview.DpsWebViewClient", "members/com.ey.performance.android.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", DpsWebViewClient.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.ey.performance.android.folioview.controller.NavigationController", DpsWebViewClient.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_navigationController);
  }

  @Override
  public DpsWebViewClient get() {
    // The client's constructor also injects itself from the application graph, after which
    // injectMembers sets the same two fields again.
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
    object._navigationController = _navigationController.get();
  }

}
