package com.ey.performance.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.model.Orientation;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class that retrieves various device and/or app information.
 * 
 */
@SuppressWarnings("deprecation")
@Singleton
public class DeviceUtils
{
	/**
	 * Each profile carries an upper memory bound in MB. HIGH uses Integer.MAX_VALUE, so any amount
	 * fits within it.
	 */
	public static enum MemoryProfile
	{
		LOW(180),
		MEDIUM(240),
		HIGH(Integer.MAX_VALUE);

		MemoryProfile(int maxMemoryMB)
		{
			_maxMemoryMB = maxMemoryMB;
		}

		private final int _maxMemoryMB;
	}

	/**
	 * These fields are filled by field injection after the constructor runs. They are null inside
	 * the constructor and until injectMembers is called.
	 */
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject
	Resources _resources;

	private MemoryProfile _memoryProfile = null;
	private String _id = null;
	private Properties _versionProperties = null;
	private Dimension _portraitDisplaySpace = null;
	private Dimension _landscapeDisplaySpace = null;

	@Inject
	public DeviceUtils()
	{
		// prevent initialization
	}

	/**
	 * Get the device ID
	 * 
	 * @return The app's persistent version of this device's UUID.
	 */
	public synchronized String getDeviceId()
	{
		// The method is synchronized, so concurrent first calls can't each create and store a
		// different UUID. The "DevicePrefs" file and the "deviceId" key must stay the same, or
		// existing installs get a new ID.
		if (_id == null)
		{
			// See if we already have an ID
			SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);
			_id = sharedPreferences.getString("deviceId", null);

			// If not, create one, and store it
			if (_id == null)
			{
				_id = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("deviceId", _id);
				// apply() writes in the background. The value is already held in _id, so this
				// instance returns the same ID straight away.
				editor.apply();
			}
		}

		return _id;
	}

	/**
	 * Get the device name
	 * 
	 * @return The name of the current device
	 */
	public String getDeviceName()
	{
		// Locale.US keeps lowercasing independent of the device language, for example the Turkish
		// dotless i.
		String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
		String model = Build.MODEL.toLowerCase(Locale.US);
		// This avoids repeating the maker. For example, "maker" and "maker tab" gives "maker tab",
		// not "maker maker tab".
		if (model.startsWith(manufacturer))
		{
			return model;
		}
		else
		{
			return manufacturer + " " + model;
		}
	}

	/**
	 * Gets the current orientation of the device.
	 * 
	 * 
	 * @return current orientation
	 */
	@SuppressWarnings(
	{
			"WeakerAccess", "javadoc"
	})
	public Orientation getCurrentOrientation()
	{
		Dimension usableScreenDimensions = getUsableScreenDimensions();
		// A square screen, where width equals height, counts as portrait.
		if (usableScreenDimensions.width > usableScreenDimensions.height)
		{
			return Orientation.LANDSCAPE;
		}
		else
		{
			return Orientation.PORTRAIT;
		}
	}

	/**
	 * Gets the default orientation of the device. For example, default orientation for a tablet is landscape and default orientation for a phone is portrait.
	 * 
	 * @return default orientation
	 */
	@SuppressWarnings("javadoc")
	public Orientation getDefaultOrientation()
	{
		Configuration configuration = _resources.getConfiguration();
		int currentRotation = getCurrentRotation();

		// The natural orientation is landscape if the device is landscape while unrotated or
		// turned 180 degrees, or portrait while turned 90 or 270 degrees.
		if (((currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			return Orientation.LANDSCAPE;
		}
		else
		{
			return Orientation.PORTRAIT;
		}
	}

	/**
	 * Gets the current rotation of the device in position. For example, ROTATION_0 is the default orientation and ROTATION_270 is portrait upside down.
	 * 
	 * @return current rotation [ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270]
	 */
	@SuppressWarnings("javadoc")
	public int getCurrentRotation()
	{
		// Uses the application context, so it works even when no activity is showing.
		WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getRotation();
	}

	/**
	 * Set the requested rotation
	 * 
	 * @param activity The activity to be rotated.
	 * @param mode The desired mode.
	 * @param respectManifest Whether an orientation declared in the manifest takes precedence over the mode.
	 * @return true if the requested rotation was made, false otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean setRequestedOrientation(Activity activity, SupportedOrientations mode, boolean respectManifest)
	{
		if (respectManifest)
		{
			// See if the manifest file locks the rotation
			try
			{
				int screenOrientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).screenOrientation;

				// Any orientation declared in the manifest takes precedence
				if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				{
					return false;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// If the manifest lookup fails, the method falls through and applies the requested
				// mode anyway.
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
			}
		}

		final int requestedOrientation;
		switch (mode)
		{
		case LANDSCAPE_ONLY:
			DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
			// The USER_ variants, from API 18, honour the user's rotation lock. Older versions
			// fall back to the SENSOR_ variants.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
			}
			else
			{
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
			break;

		case PORTRAIT_ONLY:
			DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
			}
			else
			{
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
			break;

		case BOTH:
			DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
			break;

		default:
			// A null mode throws NullPointerException at the switch before this line is reached.
			throw new IllegalArgumentException("Unable to set device orientation to " + mode);
		}

		// A weak reference keeps the queued runnable from holding a destroyed activity. If the
		// activity has been collected, the request is silently dropped.
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Activity activity = weakActivity.get();
				if (activity != null)
				{
					activity.setRequestedOrientation(requestedOrientation);
				}
			}
		});

		// True means the request was queued on the UI thread, not that it has already been
		// applied.
		return true;
	}

	/**
	 * Sets the orientation of a single {@link Activity}. Check the manifest for screenOrientation; landscape if it is sensor landscape, otherwise portrait.
	 * 
	 * @param activity Activity to set the orientation for
	 */
	public void setOrientationFromManifestLock(Activity activity)
	{
		try
		{
			int orientation = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).screenOrientation;
			// Only SENSOR_LANDSCAPE gives landscape; every other value, including unspecified,
			// gives portrait. respectManifest is false so the manifest lock itself doesn't block
			// the call.
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
			{
				setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
			}
			else
			{
				setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
		}
	}

	/**
	 * Extract and return the app's version number.
	 * 
	 * @return A string representation of the app's version number.
	 */
	public String getMarketingVersion()
	{
		// Stays empty if the package lookup fails.
		String version = "";

		// Get the version from the package info
		try
		{
			version = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
		}

		return version;
	}

	/**
	 * Return the app's application Id.
	 * 
	 * @return app's application id.
	 */
	public String getApplicationId()
	{
		return MainApplication.getAppContext().getPackageName();
	}

	/**
	 * Extract and return the app's client version string.
	 * 
	 * @return A string representation of the client version number. An empty string if any part of the client version is missing from the resource file.
	 */
	public String getClientVersion()
	{
		String clientVersion = "";

		// Read the version from the version.properties resource
		String projectVersion = readVersionProperty("project.version");
		String buildNumber = readVersionProperty("build.number");
		String gitHash = readVersionProperty("git.hash");

		// If all of the necessary version information was read from the file, build the version string
		if (!projectVersion.isEmpty() && !buildNumber.isEmpty() && !gitHash.isEmpty())
		{
			// Example: "1.2", "345" and "abc123" give "1.2.345.abc123".
			clientVersion = projectVersion + '.' + buildNumber + '.' + gitHash;
		}

		return clientVersion;
	}

	/**
	 * Read and return the specified {@code version.properties} metadata value. The loaded properties are cached.
	 * 
	 * @param key The metadata value to retrieve.
	 * @return The version metadata value. An empty string if the requested value isn't present or unresolved, null if the version file couldn't be loaded.
	 */
	private String readVersionProperty(String key)
	{
		// Loaded only once and then cached. A failed load is not cached, so the next call tries
		// again and returns null again if it fails.
		if (_versionProperties == null)
		{
			Properties properties = new Properties();
			InputStream inputStream = null;
			try
			{
				// raw version.properties resource
				inputStream = _resources.openRawResource(R.raw.version);
				properties.load(inputStream);
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties");
				return null;
			}
			finally
			{
				Closeables.closeQuietly(inputStream);
			}

			_versionProperties = properties;
		}

		String version = _versionProperties.getProperty(key, "");
		// An unsubstituted build placeholder such as "${build.number}" is treated the same as a
		// missing value.
		if (version.startsWith("${"))
		{
			version = "";
		}
		return version;
	}

	/**
	 * Retrieves the dimension of the usable screen
	 * 
	 * @return dimension of the usable screen of the device
	 */
	public Dimension getUsableScreenDimensions()
	{
		WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		// Values are for the current rotation, so width and height swap when the device turns.
		display.getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		return new Dimension(width, height);
	}

	public Dimension getPortraitDisplaySpace()
	{
		Dimension currentUsableDimension = getUsableScreenDimensions();
		Dimension portraitDimension = null;
		// In portrait, the current size is returned and remembered. In landscape, the last
		// remembered portrait size is used. Otherwise the current size is swapped, for example
		// 1920x1080 gives 1080x1920.
		if (getCurrentOrientation() == Orientation.PORTRAIT)
		{
			portraitDimension = currentUsableDimension;
			_portraitDisplaySpace = currentUsableDimension;
		}
		else if (_portraitDisplaySpace != null)
		{
			portraitDimension = _portraitDisplaySpace;
		}
		else
		{
			portraitDimension = new Dimension(currentUsableDimension.height, currentUsableDimension.width);
		}
		return portraitDimension;
	}

	/**
	 * This mirrors getPortraitDisplaySpace with the orientations reversed.
	 */
	public Dimension getLandscapeDisplaySpace()
	{
		Dimension currentUsableDimension = getUsableScreenDimensions();
		Dimension landscapeDimension = null;
		if (getCurrentOrientation() == Orientation.LANDSCAPE)
		{
			landscapeDimension = currentUsableDimension;
			_landscapeDisplaySpace = currentUsableDimension;
		}
		else if (_landscapeDisplaySpace != null)
		{
			landscapeDimension = _landscapeDisplaySpace;
		}
		else
		{
			landscapeDimension = new Dimension(currentUsableDimension.height, currentUsableDimension.width);
		}
		return landscapeDimension;
	}

	/**
	 * Gets the max memory, in MB, bounded by the large memory class.
	 * 
	 * @return How much memory the app tends to have access to on this device, in MB.
	 */
	@SuppressWarnings("WeakerAccess")
	public int getMaxMemory()
	{
		// Converts bytes to MB with integer division. For example, 268,435,456 bytes gives 256.
		final int maxMemoryMB = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);

		// Use the large memory class as an upper bound
		ActivityManager activityManager = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		int heapMaxMB = activityManager.getLargeMemoryClass();

		// Caps the result at the large memory class, and Math.max keeps it from going below 0.
		return Math.max(0, Math.min(heapMaxMB, maxMemoryMB));
	}

	public int getCurrentMemoryUsage()
	{
		// Result is in bytes, not MB.
		return (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("WeakerAccess")
	public boolean isPrimaryUser()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
			if (userManager != null)
			{
				long userSerialNum = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
				// Only user serial number 0 counts as the primary user.
				return userSerialNum == 0;
			}
		}
		// Either this device is too old to support multiple users, or the UserManager isn't available.
		// Either way, assume this is the primary user.
		return true;
	}

	public String getEnv(String envVar)
	{
		return System.getenv(envVar);
	}

	/**
	 * Check if this device has a soft navigation bar.
	 * 
	 * @return whether the device has a soft navigation bar
	 */
	public boolean hasSoftNavigationBar()
	{
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		// A soft bar is assumed only when the device has neither a hardware back key nor a
		// hardware home key.
		return !hasBackKey && !hasHomeKey;
	}

	/**
	 * Gets the height of the soft navigation bar on the bottom of the device.
	 * 
	 * @return the height in pixels of the device's navigation or 0 if it does not exist or could not be determined.
	 */
	@SuppressWarnings("unused")
	public int getSoftNavigationBarHeight()
	{
		Resources resources = MainApplication.getAppContext().getResources();
		// getIdentifier returns 0 when the platform doesn't define this dimension, which leaves
		// the height at 0.
		int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		int navigationBarHeight = 0;
		if (navigationBarHeightId > 0)
		{
			navigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId);
		}
		return navigationBarHeight;
	}

	public boolean isImmersiveModeEnabled()
	{
		// 19 is KITKAT. Both a soft bar and KITKAT or later are required.
		return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= 19;
	}
}
