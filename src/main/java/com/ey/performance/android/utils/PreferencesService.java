/*
 * Stores boolean settings keyed by string resources. Each method resolves the resource id to its
 * string through the application context, then reads or writes the default shared preferences.
 * Those preferences are fetched from the factory on first use and cached.
 */
package com.ey.performance.android.utils;

import android.content.SharedPreferences;

import com.ey.performance.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService 
{
	private SharedPreferencesFactory _sharedPreferencesFactory = null;
	private SharedPreferences _sharedPreferences = null;
	
	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory)
	{
		_sharedPreferencesFactory = sharedPreferencesFactory;	
	}	
	
	public SharedPreferences getSharedPreferences()
	{
		if ( _sharedPreferences == null )
		{
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
		}
			
		return _sharedPreferences;
	}


    public void setBoolean(int tagResourceId,boolean value) {

        String tag = MainApplication.getAppContext().getString(tagResourceId);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        getSharedPreferences().edit().putBoolean(tag, value).apply();
    }

    /**
     * Returns null when the key has never been stored, so callers can tell unset from false. The
     * false default below is never used because contains was checked first.
     */
    public Boolean getBoolean(int tagResourceId) {
        Boolean value = null;
        String tag = MainApplication.getAppContext().getString(tagResourceId);
        if(getSharedPreferences().contains(tag)) {
            value = getSharedPreferences().getBoolean(tag, false);

        }
        return value;
    }

    public boolean getBoolean(int tagResourceId,boolean defaultValue) {
        String tag = MainApplication.getAppContext().getString(tagResourceId);
        return getSharedPreferences().getBoolean(tag,defaultValue);
    }

	public void registerOnChangedListener( SharedPreferences.OnSharedPreferenceChangeListener listener )
	{
		getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}
}
