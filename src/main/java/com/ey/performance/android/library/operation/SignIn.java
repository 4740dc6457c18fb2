package com.ey.performance.android.library.operation;

import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.library.model.LibraryModel;

import javax.inject.Inject;

/**
 * This <code>Operation</code> supports asynchronous sign in through the
 * injected <code>AuthenticationProvider</code>.
 * 
 */
public class SignIn extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	LibraryModel _libraryModel;
	
	private String _username;
	private String _password;
	private String _token;

	/**
	 * Construct a <code>SignIn</code> object with the required parameters.
	 * 
	 * @param username
	 *            the user name
	 * @param password
	 *            a password
	 * @param token
	 *            an authentication token
	 */
	protected SignIn(final String username, final String password,
			final String token) {

		// The operation can be cancelled while sign in is in progress.
		super(true);

		_username = username;
		_password = password;
		_token = token;

		_isCancelable = true;

	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after injection, so the injected library model is set as the owner.
		setOwner(_libraryModel);
	}

	/**
	 * Credentials are passed on unchanged. Anything the provider throws leaves doWork and is
	 * handled by Operation.
	 */
	@Override
	protected void doWork() throws Throwable {

		/*
		 * Delegate the sign in to the authentication provider.
		 */
		_authenticationProvider.authenticate(_username, _password, _token);
	}
}
