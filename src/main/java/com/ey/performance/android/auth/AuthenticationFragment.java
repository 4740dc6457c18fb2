/*
 * Sign-in dialog that collects an auth ID and a password, shows inline error text, and passes each
 * attempt to an AuthenticationHandler created in onCreateDialog. Dependencies are injected in
 * onAttach, before onCreateDialog inflates the card and wires the sign-in button, the Done key and
 * two optional web links. A single error TextView holds at most one message at a time. Transient
 * errors attach ErrorClearingTextWatchers to the input fields; these are tracked by view ID and
 * saved across recreation. While a sign-in runs, an AuthProgressDialog is shown under a fixed tag,
 * and a saved flag lets onResume either reattach the handler or report the result.
 */
package com.ey.performance.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationState;
import com.ey.performance.android.library.operation.SignIn;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.NetworkUtils;
import com.ey.performance.android.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class AuthenticationFragment extends DialogFragment
{
    /**
     * These fields are assigned by the generated inject adapter during onAttach, and are
     * package-visible so that adapter can set them directly.
     */
    @Inject
    LibraryModel _libraryModel;

    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * Inflated in onCreateDialog; every field lookup and error method below depends on it, so none
     * of them can run before the dialog is created.
     */
    private View _view = null;
    // keep track which views have ErrorClearingTextWatchers inside them to help with repaints and rotations
    // during transient errors so that we do not keep adding these multiple times in those saved instance states
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

    /**
     * Set when the progress dialog is shown and cleared by cleanupAfterDialog; it is written to
     * the saved state so a recreated fragment knows a sign-in was under way.
     */
    private boolean progressDialogShowing = false;

    /**
     * Replaced in onCreateDialog each time the dialog is built; onResume, onPause and
     * cleanupAfterDialog all use it without a null check.
     */
    private AuthenticationHandler _handler = null;

    /**
     * The URL is read again from settings on each click, rather than reusing the value that
     * connectWebLink checked when it decided to show the link.
     */
    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Uri url = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));

            // same as when opening hyperlinks in floating UI, fresh analytics parameters should be calculated
            _externalIntentHandler.handleUriWithAnalytics(url, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Uri url = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));

            // same as when opening hyperlinks in floating UI, fresh analytics parameters should be calculated
            _externalIntentHandler.handleUriWithAnalytics(url, null, OverlayType.APPLICATION);
        }
    };

    /**
     * Validation, progress display and sign-in are all delegated to the handler.
     */
    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _handler.handleAuthentication();
        }
    };

    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Enter is handled only on key down, so its matching key-up does not start a second
            // attempt.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN))
            {
                _handler.handleAuthentication();
            }
            // keeps the keyboard from disappearing when error messages are added and removed
            return false;
        }
    };
    
    /**
     * Injection happens here because onAttach runs before onCreateDialog, which needs the handler
     * factory and the settings service.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        MainApplication app = (MainApplication)activity.getApplicationContext();
        app.getApplicationGraph().inject(this);    	
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.SignInUi_ActivityDialog_DialogTitle));
        builder.setIcon(R.drawable.ic_dialog_fp_lock);

        // if the current activity is a sign in handler, then cast and use that to handle authentication
        ISignInHandler handler = (MainApplication.getCurrentActivity() instanceof ISignInHandler) ? (ISignInHandler) MainApplication.getCurrentActivity() : null;
        // A new handler is built for each dialog creation, including after rotation, so it always
        // refers to this fragment instance.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, handler);

        // A null root is passed because the AlertDialog builder hosts the view, and it is added
        // through setView below.
        _view = this.getActivity().getLayoutInflater().inflate(R.layout.authentication_card, null);

        Button signin = (Button) _view.findViewById(R.id.Authentication_SignInButton);
        signin.setOnClickListener(_signInButtonClickListener);

        // need to handle "Done" button to handle keyboard hiding behaviors with no warnings on the screen
        EditText password = (EditText) _view.findViewById(R.id.Authentication_PasswordEditText);
        password.setOnEditorActionListener(_doneButtonHandler);

        // Each link stays visible only if its setting holds a parseable URL with a scheme;
        // otherwise connectWebLink hides it.
        connectWebLink(R.id.Authentication_ForgotPasswordWebLinkTextView, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
        connectWebLink(R.id.Authentication_CreateAccountWebLinkTextView, "SignInUi/CreateAccountUrl", _createAccountListener);

        // Watchers are rebuilt from the error text saved in onSaveInstanceState under each field's
        // view ID.
        if (savedInstanceState != null)
        {
            restoreTextWatchers(savedInstanceState);

            // catch dialog status saves and restores on screen rotation
            if (savedInstanceState.getBoolean("progressDialogShowing"))
            {
                progressDialogShowing = true;
            }
        }

        builder.setView(_view);

        Dialog dialog = builder.create();
        // allows the soft keyboard to show and push the dialog up
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * The focus listeners are set again on each resume, and each call replaces the previous
     * listener on that field.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // validate network before handling other requests from this fragment
        validateNetwork();

        EditText authId = (EditText) _view.findViewById(R.id.Authentication_AuthIdEditText);
        // Validation runs when focus leaves a field, so a missing value is reported before the
        // user presses sign in.
        authId.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    validateAuthIdInput();
                }
            }
        });

        EditText password = (EditText) _view.findViewById(R.id.Authentication_PasswordEditText);
        password.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    validatePasswordInput();
                }
            }
        });

        // The progress dialog is found by the same tag that showProgressDialog used, and it is
        // pointed at this new fragment so that cancelling it clears the right state.
        if (progressDialogShowing) {
            AuthProgressDialog dialog = ((AuthProgressDialog)getFragmentManager().findFragmentByTag("AuthProgressDialog"));
            dialog.setAuthFragment(this);
            // if the state-changing operation is no longer for signing in, then don't listen for it
            // presumably the work has been done and can accept the results.
            Operation op = _libraryModel.getCurrentStateChangingOperation();
            // A SignIn that is still running is followed again through the handler; any other
            // current operation, or a failed SignIn, means the attempt has ended.
            if (op instanceof SignIn && op.getState() != OperationState.FAILED)
            {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            }
            else
            {
                // we don't know for sure whether we're now signed in or not,
                // so dismiss the progress dialog and respond to the result
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissDialog();
                // With a null throwable, the handler closes this dialog if the model is signed in
                // and otherwise shows the generic login-failed message.
                _handler.respondToAuthentication(null);
            }
        }
    }

    /**
     * Each error is stored under the decimal string of its view ID, the same key
     * restoreTextWatcher reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the views that have transient warnings onto the bundle
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
        {
            int viewID = _viewsWithTextWatchers.keyAt(i);
            ErrorClearingTextWatcher textWatcher = _viewsWithTextWatchers.get(viewID);
            String errorText = textWatcher.getErrorText();

            // store error message on the bundle with the associated view ID as the key
            outState.putString(Integer.toString(viewID), errorText);
        }

        // catch dialog save into saved instance state
        if (progressDialogShowing)
        {
            outState.putBoolean("progressDialogShowing", true);
        }
    }

    /**
     * Detaching removes both signal handlers; onResume attaches again only when a sign-in is still
     * running.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // detach the handler so that no UI references are kept while paused
        _handler.detach();
    }

    public String getAuthId()
    {
        EditText authid = (EditText) _view.findViewById(R.id.Authentication_AuthIdEditText);
        return authid.getText().toString();
    }

    public String getPassword()
    {
        EditText password = (EditText) _view.findViewById(R.id.Authentication_PasswordEditText);
        return password.getText().toString();
    }

    /**
     * Writes the message only if the error area is empty, so the first message shown wins. For
     * example, if the offline message is showing, a later missing-password message returns false
     * and gets no watchers.
     */
    public boolean showError(String errorMessage)
    {
        boolean errorVisible = true;
        TextView errorView = (TextView) _view.findViewById(R.id.Authentication_ProgressErrorTextView);

        if (errorView.getText() == null || errorView.getText().length() < 1)
        {
            errorView.setText(errorMessage);
        }
        else
        {
            errorVisible = false;
        }

        return errorVisible;
    }

    /**
     * Clears only when the displayed text matches the given message, so one source cannot erase
     * another source's error.
     */
    public boolean clearError(String errorMessage)
    {
        boolean errorCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.Authentication_ProgressErrorTextView);

        if (errorView.getText() != null && errorView.getText().equals(errorMessage))
        {
            errorView.setText("");
            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * Clears any displayed error and schedules removal of every recorded watcher from its field;
     * handleAuthentication calls this first so the validators can write their own messages.
     */
    public boolean clearError()
    {
        boolean errorCleared = false;
        TextView errorView = (TextView) _view.findViewById(R.id.Authentication_ProgressErrorTextView);

        if (errorView.getText() != null && errorView.getText().length() > 0)
        {
            errorCleared = true;
            errorView.setText("");

            for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
            {
                int viewID = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher textWatcher = _viewsWithTextWatchers.get(viewID);
                removeTextWatcher(viewID, textWatcher);
            }
        }

        return errorCleared;
    }

    /**
     * The same message is tied to both fields, so typing in either one can clear it.
     */
    public void showTransientError(String errorMessage)
    {
        if (showError(errorMessage))
        {
            // add a clearing text watcher to the authID when showing errors
            int viewId = R.id.Authentication_AuthIdEditText;
            addClearingTextWatcher(viewId, errorMessage);

            // add a clearing text watcher to the password when showing errors
            viewId = R.id.Authentication_PasswordEditText;
            addClearingTextWatcher(viewId, errorMessage);
        }
    }

    public void showTransientError(String errorMessage, int viewId)
    {
        if (showError(errorMessage))
        {
            // add a clearing text watcher
            addClearingTextWatcher(viewId, errorMessage);
        }
    }

    /**
     * Removes the record and the watcher only if this watcher's message is still the one shown.
     */
    public void clearTransientError(int viewId, ErrorClearingTextWatcher textWatcher, String errorMessage)
    {
        if (clearError(errorMessage))
        {
            // the soft keyboard will disappear if the views change,
            // so not worrying about the state of the keyboard
            _viewsWithTextWatchers.delete(viewId);
            removeTextWatcher(viewId, textWatcher);
        }
    }

    /**
     * An empty auth ID shows the missing-ID error tied only to the auth ID field.
     */
    public boolean validateAuthIdInput()
    {
        boolean valid = !Strings.isNullOrEmpty(getAuthId());
        if (!valid)
        {
            String errorMessage = getResources().getString(R.string.SignInUi_ActivityFailure_MissingAuthId);
            showTransientError(errorMessage, R.id.Authentication_AuthIdEditText);
        }
        return valid;
    }

    public boolean validatePasswordInput()
    {
        boolean valid = false;
        String password = getPassword();

        if (password != null && password.length() > 0)
        {
            valid = true;
        }
        else
        {
            String errorMessage = getResources().getString(R.string.SignInUi_ActivityFailure_MissingPassword);
            showTransientError(errorMessage, R.id.Authentication_PasswordEditText);
        }

        return valid;
    }

    /**
     * The offline message is shown only if no other error is showing. When online, it is cleared
     * only if the offline message is the one displayed.
     */
    public boolean validateNetwork()
    {
        String errorMessage = getResources().getString(R.string.SignInUi_API_LoginErrorOffline);
        boolean isOnline = _networkUtils.isOnline();
        if (!isOnline)
        {
            showError(errorMessage);
        }
        else
        {
            clearError(errorMessage);
        }

        return isOnline;
    }

    /**
     * The tag passed to show must match the lookups in onResume and dismissDialog.
     */
    public void showProgressDialog()
    {
        AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
        dialog.setAuthFragment(this);
        dialog.show(getFragmentManager(), "AuthProgressDialog");
        progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
    }

    /**
     * cleanupAfterDialog runs even when no dialog is found, so the handler is still detached and
     * the flag cleared.
     */
    public void dismissDialog()
    {
        AuthProgressDialog dialog = ((AuthProgressDialog)getFragmentManager().findFragmentByTag("AuthProgressDialog"));
        if (dialog != null)
        {
            dialog.dismiss();
        }
        else
        {
            DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
        }

        cleanupAfterDialog();
    }

    /**
     * Also called when the progress dialog is cancelled, which stops listening for the sign-in
     * result.
     */
    public void cleanupAfterDialog()
    {
        _handler.detach();
        progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState)
    {
        int viewID = R.id.Authentication_AuthIdEditText;
        restoreTextWatcher(savedInstanceState, viewID);

        viewID = R.id.Authentication_PasswordEditText;
        restoreTextWatcher(savedInstanceState, viewID);
    }

    /**
     * A null string means no error was saved for that field, so no watcher is added.
     */
    private void restoreTextWatcher(Bundle savedInstanceState, int viewID)
    {
        String rotationMessage = savedInstanceState.getString(Integer.toString(viewID));

        if (rotationMessage != null)
        {
            addClearingTextWatcher(viewID, rotationMessage);
        }
    }

    private void addClearingTextWatcher(int viewId, String errorMessage)
    {
        EditText text = (EditText)_view.findViewById(viewId);
        addClearingTextWatcherToView(text, errorMessage);
    }

    /**
     * When a field already has a recorded watcher, that watcher is scheduled for removal and the
     * map entry is replaced. This leaves at most one recorded watcher per field across repeated
     * errors and rotations.
     */
    private void addClearingTextWatcherToView(EditText view, String errorMessage)
    {
        ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, view.getId(), errorMessage);
        view.addTextChangedListener(textWatcher);

        ErrorClearingTextWatcher oldValue = _viewsWithTextWatchers.get(view.getId());
        if (oldValue != null)
        {
            // remove the watcher that existed here if this will get overwritten
            removeTextWatcher(view.getId(), oldValue);
            DpsLog.d(DpsLogCategory.AUTH_VIEW,
                     "Now actually removing TW for view ID [%d] with message [%s].",
                     view.getId(), errorMessage);
        }

        // always put in the new text watcher so we don't leak them in repeated attempts when rotating
        _viewsWithTextWatchers.put(view.getId(), textWatcher);
    }

    /**
     * Removal is posted to the view's queue instead of done inline, so it runs after the current
     * event is handled; the watcher stays attached until then.
     */
    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher)
    {
        final EditText foundView = (EditText)_view.findViewById(editTextId);

        foundView.post(new Runnable()
        {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW,
                        "Now actually removing TW for view ID [%d] with message [%s].",
                        editTextId, textWatcher.getErrorText());
            }
        });
    }

    /**
     * The link is hidden when the setting is missing, cannot be parsed, or parses without a
     * scheme.
     */
    private void connectWebLink(int textViewId, String parameterName, View.OnClickListener listener)
    {
        TextView textView = (TextView) _view.findViewById(textViewId);
        String urlText = _settingsService.getString(parameterName);

        if (urlText != null)
        {
            URI url = null;
            boolean isValidUrl = false;
            try
            {
                url = UriUtils.stringToJavaUri(urlText);
            }
            catch (URISyntaxException e)
            {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", urlText);
            }

            // A value such as a bare host name parses with a null scheme and is treated as
            // invalid.
            if (url != null && url.getScheme() != null)
            {
                isValidUrl = true;
            }

            if (isValidUrl)
            {
                textView.setOnClickListener(listener);
            }
            else
            {
                textView.setVisibility(View.GONE);
            }

        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }
}
