package com.ey.performance.android.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

/**
 * This class provides the ability to watch an invalid EditText field and clear its error message when text changes. It will, in other words,
 * clear itself when the user starts to type text into the field, so that they don't have to manually clean up error messages and can instead
 * concentrate on entering correct text.
 */
public class ErrorClearingTextWatcher implements TextWatcher {
	private String _errorText = null;
	private int _myViewId = -1;
	private AuthenticationFragment _authFragment = null;

	/**
	 * authFragment must be non-null: afterTextChanged calls it with no check. errorText is kept so
	 * the fragment can match the message this watcher was created for.
	 */
	public ErrorClearingTextWatcher(final AuthenticationFragment authFragment, final int viewId, final String errorText) {
		_authFragment = authFragment;
		_myViewId = viewId;
		_errorText = errorText;
		
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, including the first keystroke. It passes this watcher along with the
		// view ID and message so the fragment can tell which watcher and error to remove.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	/**
	 * @return The error text that will be cleared.
	 */
	public String getErrorText() {
		return _errorText;
	}
}
