/*
 * Supplies DeviceApi instances to the Dagger object graph. attach resolves the DeviceUtils,
 * NetworkUtils and PurchasingServiceFactory bindings plus JsApiService's members binding.
 * getDependencies reports the first three as constructor needs and the last as a member-injection
 * need. get builds the object from the three services and then runs the superclass member
 * injection, so attach must come first.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.purchasing.PurchasingServiceFactory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // The true flag makes this a singleton binding, consistent with @Singleton on DeviceApi.
    super("com.ey.performance.android.jsapi.DeviceApi", "members/com.ey.performance.android.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ey.performance.android.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.ey.performance.android.purchasing.PurchasingServiceFactory", DeviceApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.ey.performance.android.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    // Constructor arguments are fetched in the order DeviceApi declares them. injectMembers runs
    // only after construction, so the superclass fields are set on a fully built object.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
