/*
 * Base Activity that logs each lifecycle callback with the class's simple name and its hex
 * hashCode. It also keeps MainApplication's current activity up to date. onResume registers this
 * instance, and onPause and onDestroy clear the shared slot only while it still holds this
 * instance.
 */
package com.ey.performance.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

/**
 * A base subclass for Activity that logs lifecycle events and keeps the MainApplication's current activity up to date.
 * 
 */
public abstract class DpsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onResume();
		// Registering after super.onResume, together with clearing in onPause, means the slot
		// holds this activity only between resume and pause.
		MainApplication.setCurrentActivity(this);
	}

	@Override
	protected void onPause()
	{
		// isFinishing shows whether the activity is leaving for good or only pausing.
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());
		// Clearing happens before super.onPause, so MainApplication stops pointing at this
		// activity as it leaves the foreground.
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// isChangingConfigurations tells a stop caused by recreation, such as rotation, apart from
		// a normal stop.
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(),
				isChangingConfigurations());
		// A second clear is harmless, because clearReferences does nothing when the slot holds
		// another activity or null.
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
	 * Resets the current-activity slot only when it holds this instance. A late pause therefore
	 * cannot wipe out the registration of an activity that has already resumed.
	 */
	private void clearReferences()
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		// Object.equals returns false for null, so an empty slot is left as it is.
		if (equals(currentActivity))
		{
			MainApplication.setCurrentActivity(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()),
				isFinishing(), isChangingConfigurations());
		super.onActivityResult(requestCode, resultCode, data);
	}
}
