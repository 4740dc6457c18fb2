/*
 * Library screen fragment that inflates fragment_html_library and, on each resume, may ask the
 * tracker helper to show the usage-tracking opt-in prompt. Its three services are injected from
 * the application graph in the constructor, before any lifecycle call, so onResume can rely on
 * them.
 */
package com.ey.performance.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ey.performance.android.analytics.TrackerServiceUtils;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment {
	
	@Inject
	TrackerServiceUtils _trackerServiceUtils;
	
	@Inject
	PreferencesService _preferencesService;
	
	@Inject
	SettingsService _settingsService;
	
	public HtmlLibraryFragment() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// The retained instance, along with its injected fields, survives configuration changes
		// such as rotation.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The setting arrives as a Boolean that may be null, and the null check below treats a
		// missing setting as false.
		Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		
		if (showOptInDialog != null && showOptInDialog == true) {
			
			// A null preference means no answer is stored yet, while a stored true or false skips
			// the prompt. The prompt therefore appears on every resume until an answer is saved.
			Boolean optIn = _preferencesService.getBoolean(R.string.opt_in_key);

			// only prompt if the user has not answered the opt-in yet
			if (optIn == null) {
				_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_html_library, container, false);
	}
	
}
