/*
 * Tracks the storage locations the app can keep files on and which one is selected. The selected
 * volume id and capacity are cached in fields and persisted in the StoragePrefs preferences, and a
 * change to the stored id fires the storage-changed signal through the preference listener. On
 * each activity resume a broadcast receiver is registered for media mount and removal intents;
 * these intents, like each resume, rebuild the location list in refreshLocations, which then
 * dispatches the signal. The list is built lazily on the first getLocations call, and each rebuild
 * adds the selected location if no found location matches it.
 */
package com.ey.performance.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Stays null until the first refresh; afterwards the same list object is cleared and refilled,
	 * so a list returned by getLocations changes with later refreshes.
	 */
	private List<StorageLocation> _locations = null;
	@Inject DeviceUtils _deviceUtils;
	@Inject FileUtils _fileUtils;
	@Inject StorageLocationFactory _storageLocationFactory;
	/**
	 * Taken from the application at construction and used to register and unregister the storage
	 * receiver.
	 */
	Context _context = MainApplication.getAppContext();
	/**
	 * Cached copies of the persisted selection; null means not yet read, so the getters load from
	 * preferences on first use.
	 */
	private String _selectedId = null;
	private Long _selectedCapacity = null;
	private SharedPreferences _sharedPreferences = null;

	/**
	 * Every matching media intent rebuilds the whole location list rather than handling only the
	 * affected volume.
	 */
	private BroadcastReceiver _storageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
			refreshLocations();
		}
	};

	@Inject
	public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory,
						final BackgroundExecutor backgroundExecutor,
						final SignalFactory signalFactory,
						final ActivityLifecycleService activityLifecycleService)
	{
		// The handler fields are set by field initializers, which run before this body, so they
		// are non-null here even though they are declared below.
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		_storageChangedSignal = signalFactory.createSignal();
	}

	// SharedPreferences.OnSharedPreferenceChangeListener
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Only the volume id key fires the signal; a capacity change alone does not.
		if (key.equals("selectedStorageId"))
		{
			_storageChangedSignal.dispatch(null);
		}
	}

	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch( Activity p )
		{
			monitorStorage();
		}
	};

	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch( Activity p )
		{
			stopMonitoringStorage();
		}
	};

	/**
	 * Created in the constructor and dispatched with null, since it carries no payload.
	 */
	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;
	public Signal<Void> getStorageChangedSignal() { return _storageChangedSignal; }

	public void setSelectedLocationVolumeId( String id )
	{
		// Writes only when the id differs from the cached one; with nothing cached yet it always
		// writes, and a null id removes the key.
		if (_selectedId == null || !_selectedId.equals(id))
		{
			_selectedId = id;
			SharedPreferences.Editor e = _sharedPreferences.edit();
			if (id != null)
			{
				e.putString("selectedStorageId", id);
			} else
			{
				e.remove("selectedStorageId");
			}
			// apply updates the in-memory preferences at once and saves to disk in the background.
			e.apply();
		}
	}

	public String getSelectedLocationVolumeId()
	{
		if (_selectedId == null)
		{
			// Falls back to "internal" when no id was ever stored, and caches the result.
			_selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
		}
		return _selectedId;
	}

	public void setSelectedLocationCapacity( Long capacityMB )
	{
		if (_selectedCapacity == null || !_selectedCapacity.equals(capacityMB))
		{
			_selectedCapacity = capacityMB;
			SharedPreferences.Editor e = _sharedPreferences.edit();
			if (capacityMB != null)
			{
				e.putLong("selectedStorageCapacity", capacityMB);
			} else
			{
				e.remove("selectedStorageCapacity");
			}
			e.apply();
		}
	}

	public long getSelectedLocationCapacity()
	{
		if (_selectedCapacity == null)
		{
			// Defaults to 0 when no capacity was stored, and the boxed value is cached so later
			// calls skip the lookup.
			_selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity",0);
		}
		return _selectedCapacity;
	}

	/**
	 * Shares its monitor with refreshLocations and triggers the first build when the list is still
	 * null.
	 */
	public synchronized List<StorageLocation> getLocations()
	{
		if (_locations == null)
		{
			refreshLocations();
		}

		return _locations;
	}

	public synchronized StorageLocation getLocation( String volumeId )
	{
		// Linear scan; Objects.equal also matches a null volume id against a location whose id is
		// null.
		for (StorageLocation l : getLocations())
		{
			if (Objects.equal(l.getVolumeId(), volumeId))
				return l;
		}
		return null;
	}

	// Returns the app data directories on the secondary storage volumes named by the
	// SECONDARY_STORAGE and EXTERNAL_STORAGE2 environment variables. Entries that cannot
	// be written to are returned as null.
	public List<File> getExternalStorageDirs()
	{
		List<String> mountStrings = new ArrayList<>();
		List<File> ret = new ArrayList<>();
		String secondaryStorageVar = _deviceUtils.getEnv("SECONDARY_STORAGE");
		if (!Strings.isNullOrEmpty(secondaryStorageVar))
		{
			// These can be colon-delimited
			mountStrings.addAll(Arrays.asList(secondaryStorageVar.split(File.pathSeparator)));
		}
		String s2 = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
		if (!Strings.isNullOrEmpty(s2))
		{
			mountStrings.add(s2);
		}

		for (String storagePath : mountStrings)
		{
			File storageFile = _fileUtils.createFile(storagePath);
			// For a mount path /storage/sdcard1 this gives
			// /storage/sdcard1/Android/data/<application id>/files.
			File dataPath = _fileUtils.buildPath(storageFile, "Android", "data", _deviceUtils.getApplicationId(), "files");
			File existingDataPath = _fileUtils.ensureDirExists(dataPath);

			// Check writable permission for app
			if (_deviceUtils.isPrimaryUser() &&  _fileUtils.canWriteCompat(existingDataPath))
			{
				ret.add(existingDataPath);
			}
			else
			{
				// The null placeholder keeps the result at one entry per mount string, in the same
				// order.
				ret.add(null);
			}
		}
		return ret;
	}

	private void monitorStorage()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media intents carry the volume path as a file: URI, and a filter with no data scheme
		// would not match intents that have data.
		filter.addDataScheme("file");

		_context.registerReceiver(_storageReceiver, filter);

		// Refreshes at once so that changes made while no activity was resumed are picked up.
		refreshLocations();
	}

	private void stopMonitoringStorage()
	{
		try
		{
			_context.unregisterReceiver(_storageReceiver);
		}
		catch(IllegalArgumentException e)
		{
			// Ignore exception if we unregister a receiver that was never registered
		}
	}

	private synchronized void refreshLocations()
	{
		if (_locations == null)
		{
			_locations = new ArrayList<>();
		}

		// Cleared in place so references returned by getLocations see the new contents.
		_locations.clear();

		// The app-specific directory on the primary external storage.
		File internalDataPath = MainApplication.getAppContext().getExternalFilesDir(null);
		if (internalDataPath != null)
		{
			// The primary app directory goes first when present; getExternalFilesDir returns null
			// when that storage is unavailable.
			StorageLocation internalLocation = _storageLocationFactory.createStorageLocation(internalDataPath);
			_locations.add(internalLocation);
		}

		List<File> externalDirs = getExternalStorageDirs();
		for (File dataPath : externalDirs)
		{
			if (dataPath != null)
			{
				StorageLocation l = _storageLocationFactory.createStorageLocation(dataPath);
				// Secondary entries are skipped when the path was unwritable (null) or when the
				// factory returns null.
				if (l != null)
				{
					_locations.add(l);
				}
			}
		}

		// Make sure currently selected location is included, even if it is missing.
		String selectedVolumeId = this.getSelectedLocationVolumeId();
		// getLocation re-enters this monitor, which Java allows, and because _locations is already
		// non-null no nested refresh runs.
		StorageLocation selectedLocation = getLocation(selectedVolumeId);
		if (selectedLocation == null)
		{
			// Adds a placeholder from the saved id and capacity; for example, with nothing stored
			// and no location reporting the id, it is "internal" with capacity 0.
			selectedLocation = _storageLocationFactory.createStorageLocation(selectedVolumeId, this.getSelectedLocationCapacity());
			_locations.add(selectedLocation);
		}

		// Dispatched after every rebuild, even an unchanged one, while the lock is still held.
		_storageChangedSignal.dispatch(null);
	}
}
