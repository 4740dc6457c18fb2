/*
 * Singleton factory that creates a new, unattached AuthProgressDialog on each call.
 */
package com.ey.performance.android.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory
{
    @Inject
    public AuthProgressDialogFactory()
    {
    }
    
    public AuthProgressDialog createAuthProgressDialog()
    {
        return new AuthProgressDialog();
    }
}
