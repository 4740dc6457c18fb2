/*
 * Dagger members injector for LibraryApiMediator. attach looks up a binding for each of the eight
 * injected API services plus the JsApiMediator members binding, and getDependencies reports them
 * all as members-injection dependencies. injectMembers assigns the eight fields and then delegates
 * to the supertype to fill _threadUtils. With no provide key it injects existing instances but
 * never constructs one.
 */
package com.ey.performance.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class used by Dagger to inject the dependencies of LibraryApiMediator
 */
public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator>
  implements MembersInjector<LibraryApiMediator> {
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    // A null provide key and a false singleton flag mean this only injects members into an
    // instance created elsewhere.
    super(null, "members/com.ey.performance.android.jsapi.LibraryApiMediator", false, LibraryApiMediator.class);
  }

  /**
   * Used internally by Dagger to fetch the dependencies of
   * {@link com.ey.performance.android.jsapi.LibraryApiMediator} once all Bindings are in existence.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified class name of the service type.
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.ey.performance.android.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("com.ey.performance.android.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.ey.performance.android.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.ey.performance.android.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.ey.performance.android.jsapi.DeviceApi", LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>) linker.requestBinding("com.ey.performance.android.jsapi.SettingsApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.ey.performance.android.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.ey.performance.android.jsapi.AnalyticsApi", LibraryApiMediator.class);
    // The superclass's members key; the false flag lets the binding exist even without injectable
    // members of its own.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.ey.performance.android.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into the members-injection set and nothing into the get set, since no
    // constructor arguments are needed.
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_settingsApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the dependencies of {@code object} with their fetched values.
   * This method is called by Dagger for you.
   */
  @Override
  public void injectMembers(LibraryApiMediator object) {
    // For singleton bindings such as LibraryApi, get() returns the graph's shared instance, so
    // every mediator sees the same service objects.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // Runs after the subclass fields are set and fills the inherited _threadUtils.
    supertype.injectMembers(object);
  }

}
