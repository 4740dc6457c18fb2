/*
 * Drives one sign-in attempt for an AuthenticationFragment. handleAuthentication validates the
 * input, shows progress, starts listening on the library model, and then asks the ISignInHandler
 * to sign in. When the model's current state-changing operation becomes a SignIn, a one-shot
 * handler is added to that operation's work-done signal. That handler moves to the UI thread and
 * calls respondToAuthentication, which updates the fragment and detaches. attach and detach must
 * be paired, and detach removes both handlers.
 */
package com.ey.performance.android.auth;

import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.SignIn;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.signal.Signal;

import java.util.List;

public class AuthenticationHandler
{
    private final AuthenticationFragment _authFragment;
    private final LibraryModel _libraryModel;

    private final ISignInHandler _signInHandler;

    /**
     * Only the fragment is checked for null; a null sign-in handler is stored as is.
     */
    protected AuthenticationHandler(AuthenticationFragment fragment, LibraryModel libraryModel, ISignInHandler handler)
    {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        if (fragment == null)
        {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }

        _authFragment = fragment;
        _libraryModel = libraryModel;
        _signInHandler = handler;
    }

    public void handleAuthentication()
    {
        _authFragment.clearError();

        // The checks short-circuit in order, so when offline the auth ID and password are not
        // validated and only the offline message appears.
        if (_authFragment.validateNetwork() && _authFragment.validateAuthIdInput() && _authFragment.validatePasswordInput())
        {
            _authFragment.showProgressDialog();
            // Listening starts before signIn is called, so a change to the current operation made
            // during that call is still seen.
            attach();
            _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
        }
    }

    public void attach()
    {
        _libraryModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    public void detach()
    {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _libraryModel.getChangedSignal().remove(_changeHandler);
        Operation op = _libraryModel.getCurrentStateChangingOperation();
        // The done handler is removed only from the operation that is current now.
        if (op instanceof SignIn)
        {
            ((SignIn)op).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * Success is judged by the model's signed-in state, not by the throwable. The throwable only
     * chooses the failure text: a temporary ViewerException gives the temporary-failure message,
     * and anything else, including null, gives login-failed.
     */
    public void respondToAuthentication(Throwable throwable)
    {
        _authFragment.dismissDialog();

        if (_libraryModel.isSignedIn())
        {
            _authFragment.dismiss();
        }
        else
        {
            if (throwable instanceof ViewerException && ((ViewerException)throwable).temporary)
            {
                _authFragment.showTransientError(_authFragment.getResources().getString(R.string.SignInUi_ActivityFailure_TemporaryFailure));
            }
            else
            {
                _authFragment.showTransientError(_authFragment.getResources().getString(R.string.SignInUi_ActivityFailure_LoginFailed));
            }
        }

        detach();
    }

    /**
     * Reacts only to changes named currentStateChangingOperation, and then reads the operation
     * from the model instead of from the change record.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges)
        {
            for (PropertyChange<LibraryModel> propertyChange : propertyChanges)
            {
                if (propertyChange.getPropertyName().equals("currentStateChangingOperation"))
                {
                    Operation op = _libraryModel.getCurrentStateChangingOperation();
                    //Read the operation from the model so that the current one is always checked.
                    if (op instanceof SignIn)
                    {
                        ((SignIn) op).getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };

    /**
     * The throwable is read on the dispatching thread, and the response runs on the UI thread
     * because it changes views and dialogs.
     */
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> op)
        {
            final Throwable throwable = op.getThrowable();
            _authFragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    respondToAuthentication(throwable);
                }
            });
        }
    };


}
