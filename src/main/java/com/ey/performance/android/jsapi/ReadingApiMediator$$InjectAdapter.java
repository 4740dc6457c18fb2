/*
 * Dagger members-injection binding for ReadingApiMediator. attach asks the Linker for one binding
 * per injected field, using the field type's key string, and also for the JsApiMediator members
 * binding under a "members/" key. getDependencies reports all eight so the graph can link them.
 * injectMembers copies each binding's get() result into the matching field, then hands the object
 * to the superclass binding. attach must run before injectMembers, because every binding field
 * stays null until it does.
 */
package com.ey.performance.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code binder} for {@link ReadingApiMediator} that injects its members.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator>
    implements MembersInjector<ReadingApiMediator> {
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // A null provide key means this binding offers member injection only and never constructs the
    // object, which matches the class not implementing Provider; false marks it as not a
    // singleton.
    super(null, "members/com.ey.performance.android.jsapi.ReadingApiMediator", false,
        ReadingApiMediator.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding(
        "com.ey.performance.android.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding(
        "com.ey.performance.android.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding(
        "com.ey.performance.android.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding(
        "com.ey.performance.android.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding(
        "com.ey.performance.android.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding(
        "com.ey.performance.android.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding(
        "com.ey.performance.android.jsapi.FolioDataApi", ReadingApiMediator.class);
    supertype = (Binding<JsApiMediator>) linker.requestBinding(
        "members/com.ey.performance.android.jsapi.JsApiMediator", ReadingApiMediator.class,
        false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into the members set and none into the get set, because no constructor here
    // needs them.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ReadingApiMediator object) {
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // Runs after this class's own fields are set, so the inherited JsApiMediator fields are filled
    // by that class's own binding.
    supertype.injectMembers(object);
  }

}
