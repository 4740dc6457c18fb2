/*
 * Dagger binding that constructs AuthenticationHandlerFactory and then injects its LibraryModel
 * field; attach must resolve the binding before get or injectMembers use it.
 */
package com.ey.performance.android.auth;

import com.ey.performance.android.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;
  
  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the factory's @Singleton
    // annotation.
    super("com.ey.performance.android.auth.AuthenticationHandlerFactory", "members/com.ey.performance.android.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }
  
  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.ey.performance.android.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }
  
  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    // The field is injected before the factory is returned.
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._libraryModel = _libraryModel.get();
  }
}
