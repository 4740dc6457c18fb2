package com.ey.performance.android.library.settings;

import android.os.Bundle;

import com.ey.performance.android.utils.DpsActivity;

/**
 * Shows the settings screen: hosts a SettingsFragment as its whole content.
 */
public class SettingsActivity extends DpsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On re-creation the framework restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
