/*
 * Singleton factory that builds an AuthenticationHandler for a fragment, passing in its injected
 * LibraryModel.
 */
package com.ey.performance.android.auth;

import com.ey.performance.android.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    public AuthenticationHandlerFactory()
    {
    }

    /**
     * Each call returns a new handler that shares this factory's model instance.
     */
    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment, ISignInHandler handler)
    {
        return new AuthenticationHandler(fragment, _libraryModel, handler);
    }
}
