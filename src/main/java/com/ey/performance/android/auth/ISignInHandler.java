package com.ey.performance.android.auth;

import com.ey.performance.android.library.operation.SignIn;

/**
 * This simple interface defines a delegate that handles performing sign in.
 */
public interface ISignInHandler {
	/**
	 * Perform the Sign In operation.
	 * @param username The username for sign in.
	 * @param password The password for sign in.
	 * @return The SignIn operation that will be (or has been) performed.
	 */
	public SignIn signIn(String username, String password);
}
