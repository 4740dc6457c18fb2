/*
 * Dagger provider binding for AuthProgressDialogFactory; get builds a new instance with the
 * no-argument constructor, and there are no fields to inject.
 */
package com.ey.performance.android.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {
  
  public AuthProgressDialogFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton annotation on
    // the factory.
    super("com.ey.performance.android.auth.AuthProgressDialogFactory", "members/com.ey.performance.android.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }
  
  @Override
  public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();
    
    return result;
  }
}
