/*
 * Asks the user, through a two-button dialog, whether usage tracking may run and stores the answer
 * as a boolean preference. The dialog is held in a field so that a second call while it is showing
 * does nothing. Because the class is a singleton, that field is shared across callers.
 */
package com.ey.performance.android.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ey.performance.android.R;
import com.ey.performance.android.utils.AlertUtils;
import com.ey.performance.android.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerServiceUtils {

    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";

    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";
	
	private AlertUtils _alertUtils;
	
	private PreferencesService _preferenceService;
	
    /**
     * Last dialog shown; null until the first prompt.
     */
    private AlertDialog _usagePromptDialog;
    
    @Inject
    public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferencesService)
    {
    	_alertUtils = alertUtils;
    	_preferenceService = preferencesService;
    }

    public void showEnableUsageTrackerPrompt(Activity currentActivity)
    {
        // Builds a new dialog only if none has been shown or the last one is closed, so prompts
        // never stack.
        if (_usagePromptDialog == null || !_usagePromptDialog.isShowing()) {
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            builder.setTitle(currentActivity.getResources().getString(R.string.viewer_usage_prompt_title));
            builder.setMessage(currentActivity.getResources().getString(R.string.viewer_usage_prompt_body));
            builder.setPositiveButton(R.string.viewer_usage_prompt_confirm_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Confirm stores true under the usage-tracking key; the negative button stores
                    // false under the same key.
                    _preferenceService.setBoolean(R.string.pref_key_usage_tracking_enabled, true);
                }
            });
            builder.setNegativeButton(R.string.viewer_usage_prompt_no_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    _preferenceService.setBoolean(R.string.pref_key_usage_tracking_enabled, false);
                }
            });
            _usagePromptDialog = builder.show();
            // Set after show, so a touch outside the dialog no longer dismisses it without an
            // answer.
            _usagePromptDialog.setCanceledOnTouchOutside(false);
        }
    }
}
