/*
 * Dagger binding that builds NetworkUtils by constructor injection. The linker first calls attach
 * to resolve bindings for the three constructor arguments. getDependencies reports them so the
 * graph can be checked, and get then pulls one value from each.
 */
package com.ey.performance.android.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.ey.performance.android.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching the class's @Singleton
    // annotation; NetworkUtils is named as the class requiring these dependencies.
    super("com.ey.performance.android.utils.NetworkUtils", "members/com.ey.performance.android.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ey.performance.android.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // Values are passed in the constructor's order: signal factory, connectivity manager,
    // application.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}
