/*
 * Activity that hosts the library screen. After a launch check it applies the manifest orientation
 * lock, inflates activity_library and places a library fragment under the tag libraryFragmentTag,
 * choosing the HTML fragment when AssetUtils reports the HTML library available and the native one
 * otherwise. It shows the sign-in dialog on request. Sign-in goes to the current library fragment
 * when that fragment implements ISignInHandler, and to LibraryModel otherwise. When sign-in cannot
 * start, a retry is queued for when the model's current state-changing operation is removed.
 */
package com.ey.performance.android;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.ey.performance.android.auth.AuthProgressDialogFactory;
import com.ey.performance.android.auth.AuthenticationFragment;
import com.ey.performance.android.auth.AuthenticationHandlerFactory;
import com.ey.performance.android.auth.ISignInHandler;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.SignIn;
import com.ey.performance.android.purchasing.PurchasingActivity;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.AssetUtils;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

	@Inject DeviceUtils _deviceUtils;
	@Inject LibraryModel _libraryModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;
	
	public LibraryActivity() {
		// Inject dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity finishes when it is not its task's root yet was launched with
		// FLAG_ACTIVITY_NEW_TASK, and the return skips all setup below.
		if (!isTaskRoot() && (0 != (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK))) {
			DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
			finish();
			return;
		}
		
		_deviceUtils.setOrientationFromManifestLock(this);

		super.setContentView(R.layout.activity_library);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment theFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
		
		// A fragment already restored under the tag, for example after a configuration change, is
		// kept, so the HTML-or-native choice is made only when none exists.
		if (theFragment == null) {
			// load html library or native library based on config
			if (isHTMLLibraryEnabled()) {
				theFragment = new HtmlLibraryFragment();
			}
			else 
			{
				theFragment = new NativeLibraryFragment();	
			}
		}

		transaction.replace(R.id.library_container, theFragment, "libraryFragmentTag");
		transaction.commit();
	}
		
	public void showAuthentication() {
		// The tag check stops a second dialog from opening. executePendingTransactions applies the
		// show at once, so an immediate repeat call finds the tag.
		if (getFragmentManager().findFragmentByTag("authDialog") == null) {
			DialogFragment signInDialog = new AuthenticationFragment();
			signInDialog.show(getFragmentManager(), "authDialog");
			getFragmentManager().executePendingTransactions();
		}
	}
	
	/**
	 * Uses the same test as the fragment choice in onCreate, so it is true exactly when the HTML
	 * fragment is the one created.
	 */
	public boolean shouldDisableNativeAlert() {
		return isHTMLLibraryEnabled();
	}
	
	private boolean isHTMLLibraryEnabled() {
		return _assetUtils.isHtmlLibraryAvailable();
	}

	@Override
	public SignIn signIn(final String username, final String password) {
		SignIn theResult = null;
		
		Fragment frag= getFragmentManager().findFragmentByTag("libraryFragmentTag");
		if (frag instanceof ISignInHandler) {
			theResult = ((ISignInHandler)frag).signIn(username, password);
		}
		else {
			theResult = _libraryModel.signIn(username, password);
		}
		
		// A null result means sign-in could not start now. The handler reruns signIn with the same
		// credentials once the current state-changing operation is removed, and addOnce limits it
		// to a single run. If that retry also returns null, it queues another handler.
		if (theResult == null) {
			
			// retry the sign in once the current state changing operation is removed
			Signal.Handler theHandler = new Signal.Handler() {

				@Override
				public void onDispatch(Object context) {
					LibraryActivity.this.signIn(username, password);
				}				
			};
			
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(theHandler);
		
		}
		
		// In the retry case this returns null, and the later retry's result never reaches this
		// caller.
		return theResult;
		
	}


	
}
