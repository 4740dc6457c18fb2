/*
 * Dagger binding that builds AuthenticationFragment instances and fills their six package-visible
 * @Inject fields. The linker calls attach first, which resolves one binding for each field type by
 * its key string. getDependencies then reports those bindings as members-injection dependencies.
 * Finally injectMembers copies each binding's current value into the matching field. Fragments
 * that Android creates itself are injected in onAttach through the application graph rather than
 * through get.
 */
package com.ey.performance.android.auth;

import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  
  public AuthenticationFragment$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get returns a fresh
    // fragment.
    super("com.ey.performance.android.auth.AuthenticationFragment", "members/com.ey.performance.android.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }
  
  /**
   * Must run before get or injectMembers, because those dereference the bindings stored here,
   * which are null until linking.
   */
  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>)linker.requestBinding("com.ey.performance.android.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>)linker.requestBinding("com.ey.performance.android.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.ey.performance.android.utils.NetworkUtils", AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.ey.performance.android.configuration.SettingsService", AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.ey.performance.android.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }
  
  /**
   * Every binding goes into the members set and none into the get set, because all dependencies
   * arrive through fields and none through the constructor.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_externalIntentHandler);
  }
  
  /**
   * The fragment is constructed with its no-argument constructor and then injected, so it is
   * complete when returned.
   */
  @Override
  public AuthenticationFragment get() {
    AuthenticationFragment result = new AuthenticationFragment();
    injectMembers(result);
    return result;
  }
  
  /**
   * The assignments follow the field order, and each value comes from the binding resolved in
   * attach.
   */
  @Override
  public void injectMembers(AuthenticationFragment object) {
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
