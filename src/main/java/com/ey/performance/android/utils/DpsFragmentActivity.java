/*
 * Base FragmentActivity that logs resume, pause, destroy and configuration changes. It keeps
 * MainApplication's current activity set to whichever activity resumed last. The registration
 * rules match DpsActivity, but its logs leave out the finishing and configuration-change flags.
 */
package com.ey.performance.android.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

/**
 * A base subclass for FragmentActivity that logs lifecycle events and keeps the MainApplication's current activity up to date.
 * 
 */
public abstract class DpsFragmentActivity extends FragmentActivity
{
	@Override
	protected void onResume()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onResume();
		MainApplication.setCurrentActivity(this);
	}

	@Override
	protected void onPause()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		// The slot is cleared only if it still holds this activity, so an activity that has
		// already resumed keeps its registration.
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		clearReferences();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Same rule as DpsActivity.clearReferences; the two classes share no base, so any change to
	 * the rule must be made in both.
	 */
	private void clearReferences()
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (equals(currentActivity))
		{
			MainApplication.setCurrentActivity(null);
		}
	}
}
