package com.ey.performance.android.library.operation;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection binding to construct and inject an instance of {@link SignOut}
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  /**
   * Constructs a {@link javax.inject.Provider} binding for the supplied
   * concrete implementation type.
   */
  public SignOut$$InjectAdapter() {
    // Binding keys are the fully qualified class name, with a "members/" prefix for member
    // injection. false marks the binding as not a singleton, so each get() builds a new SignOut.
    super("com.ey.performance.android.library.operation.SignOut", "members/com.ey.performance.android.library.operation.SignOut", false, SignOut.class);
  }

  /**
   * Links the {@link dagger.internal.Binding} to its dependencies.
   * @param linker Requests new bindings which can be used to
   * inject dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.ey.performance.android.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.ey.performance.android.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.ey.performance.android.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.ey.performance.android.configuration.SettingsService", SignOut.class);
    // The members-only binding for Operation injects the superclass's own @Inject fields.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.ey.performance.android.library.operation.Operation", SignOut.class, false, true);
  }

  /**
   * Provides the Objects required for this dependency.
   * @param getBindings bindings needed to construct the object
   * @param injectMembersBindings bindings needed to inject the object's members
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // SignOut has a no-argument constructor, so every dependency is a member binding and
    // getBindings stays empty.
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SignOut get() {
    // This calls the protected constructor, which the adapter can reach only because it is in the
    // same package.
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the member fields of the given object that are annotated with javax.inject.Inject.
   * @param object the instance to inject
   */
  @Override
  public void injectMembers(SignOut object) {
    // The injected fields are package-private and assigned directly here. Renaming or moving a
    // field means changing this adapter.
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // The superclass's members are injected after SignOut's own fields.
    supertype.injectMembers(object);
  }
}
