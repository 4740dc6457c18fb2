package com.ey.performance.android.auth;

import com.ey.performance.android.signal.Signal;

/**
 * <p>
 * Provides access to perform sign-in operations.
 * </p>
 *
 */
public interface AuthenticationProvider
{
	/**
	 * Attempts to sign the user in.
	 * @return true if the user was able to sign in.
	 */
	public boolean authenticate (String username, String password, String server) throws Exception;

	/**
	 * The signal that the authentication state has changed.
	 */
	public Signal<Boolean> getAuthenticationChangedSignal();

	/**
	 * Current authentication state. Changes to it are announced through
	 * getAuthenticationChangedSignal.
	 */
	public boolean isAuthenticated();
	/**
	 * Logs the user out.  Subsequent sign-in will require calls to
	 * {@link #authenticate(String, String, String)}.
	 */
	public void logout();
}
