package com.ey.performance.android.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ey.performance.android.R;

/**
 * Indeterminate progress shown while a sign-in runs. Cancelling it hands control back to the
 * owning AuthenticationFragment, which must have been set through setAuthFragment first.
 */
public class AuthProgressDialog extends DialogFragment
{
    private AuthenticationFragment _fragment = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //DialogFragments have to create their dialogs themselves.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.SignInUi_ActivityDialog_AuthenticatingMessage));
        dialog.setIndeterminate(true);
        // Cancelable, so the back key closes it, and that path runs onCancel below.
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Detaches the sign-in handler and clears the fragment's progress flag, so a later resume
        // does not reattach.
        _fragment.cleanupAfterDialog();
    }

    /**
     * Sets the fragment that is notified when this dialog is cancelled.
     *
     * @param fragment the fragment with which to associate this dialog.
     */
    public void setAuthFragment(AuthenticationFragment fragment)
    {
        _fragment = fragment;
    }
}
