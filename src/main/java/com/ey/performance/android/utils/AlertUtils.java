/*
 * Builds alert dialogs on the current activity and gates downloads behind a metered-connection
 * warning. createAlertBuilder() returns a builder bound to the application's current activity, or
 * logs an error and returns null when there is none. The warning method checks the stored
 * preference and the network state, then either runs the positive action at once or posts a dialog
 * to the UI thread. The injected services are set by the binding after construction, so these
 * methods are only usable once injection has run.
 */
package com.ey.performance.android.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utils for handling alerts (dialogs)
 *
 */
@Singleton
public class AlertUtils {

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public AlertUtils() {
    }

    /**
     * @return alert Builder to create alert dialogs, or null if there is no
     *         current activity
     */
    public AlertDialog.Builder createAlertBuilder() {
        AlertDialog.Builder alertBuilder = null;
        // A dialog needs an activity context. With no current activity the caller gets null and
        // must check for it.
        if (MainApplication.getCurrentActivity() != null) {
            alertBuilder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY,
                    "Cannot create dialog because the currentActivity is null"); //$NON-NLS-1$
        }
        return alertBuilder;
    }

    /**
     * Shows a warning alert if user is on a metered connection
     * 
     * @param positiveRunnable
     *            runnable to be executed when user wants to download, has
     *            already accepted download on metered connection or the
     *            connection is not metered
     * @param negativeRunnable
     *            nullable runnable to be executed when user cancels downloading
     *            file
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable,
            final Runnable negativeRunnable) {
        // The stored allowance is tested first, so once the user has allowed metered downloads on
        // this device, the network is no longer queried and the action runs immediately.
        if (_preferencesService.getBoolean(R.string.allow_metered_network_key, false)
                || !_networkUtils.isNetworkMetered()) {
            // Runs on the calling thread here, whereas on the dialog path it runs from a button
            // click on the UI thread.
            positiveRunnable.run();
        } else {
            // Dialogs must be built and shown on the UI thread, so the whole dialog setup is
            // posted there.
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = createAlertBuilder();
                    if (builder == null) {
                        // With no current activity, no dialog appears and neither runnable runs,
                        // so the caller gets no callback at all.
                        return;
                    }
                    builder.setTitle(R.string.metered_network_warning_title);
                    builder.setMessage(R.string.metered_network_warning_body);
                    // Also stops the back key from closing it, so the dialog closes only through
                    // its buttons.
                    builder.setCancelable(false); // should not close the alert
                                                  // by
                                                  // clicking outside the alert
                    builder.setPositiveButton(R.string.metered_network_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    positiveRunnable.run();
                                    dialog.dismiss();
                                }
                            });
                    builder.setNeutralButton(R.string.metered_network_allow_this_device,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The allowance is saved before the action runs, so later
                                    // calls take the immediate path at the first check.
                                    _preferencesService.setBoolean(R.string.allow_metered_network_key, true);
                                    positiveRunnable.run();
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(R.string.metered_network_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // negativeRunnable is optional; when it is null, Cancel just closes
                            // the dialog.
                            if (negativeRunnable != null) {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }
    }
}
