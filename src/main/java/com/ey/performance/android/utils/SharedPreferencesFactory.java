/*
 * Returns Android SharedPreferences through the application context held by MainApplication,
 * either a named store opened with the caller's mode or the default store that PreferenceManager
 * picks for that context.
 */
package com.ey.performance.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ey.performance.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class for accessing shared preferences
 */

@Singleton
public class SharedPreferencesFactory {
	@Inject
	public SharedPreferencesFactory() {
	}

	/**
	 * The name and mode are passed unchanged to Context.getSharedPreferences.
	 */
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return MainApplication.getAppContext().getSharedPreferences(name, mode);
	}

	public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
	}
}
