/*
 * Drives the settings screen to pick an SD card as the storage location. It then checks that the
 * choice is saved in StoragePrefs, shown in the preference summary, and used by FolioFactory for a
 * new folio's root. The card is a directory under the cache dir, reported through a DeviceUtils
 * replacement injected into a StorageUtils instance.
 */
package com.ey.performance.android.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StorageSelectionTest {

	@Test
	public void pickedCardIsStoredAndTheNextDownloadGoesThere() throws Exception {
		// An SD card named by SECONDARY_STORAGE, as a device reports it; both volumes mounted.
		final File card = new File(MainApplication.getAppContext().getCacheDir(), "sdcard1");
		// The DeviceUtils inside this StorageUtils is replaced by reflection: getEnv returns the
		// card path for SECONDARY_STORAGE and null for any other variable.
		StorageUtils storage = new StorageSelectorFragment()._storageUtils;
		Field env = StorageUtils.class.getDeclaredField("_deviceUtils");
		env.setAccessible(true);
		env.set(storage, new DeviceUtils() {
			@Override public String getEnv(String name) { return "SECONDARY_STORAGE".equals(name) ? card.getPath() : null; }
		});
		// Both the card and the app's external files dir are mounted, so the selector can offer
		// two locations.
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(MainApplication.getAppContext().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);

		Activity library = Launcher.launch().get();
		shadowOf(library).clickMenuItem(R.id.menu_settings);
		// The settings activity is built from the intent that the menu click started.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView prefs = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Before any choice, the summary names built-in storage.
		assertEquals("Built-in storage", String.valueOf(fragment.findPreference("storage_location").getSummary()));
		// Clicking list position 1 opens the storage selector dialog.
		prefs.performItemClick(null, 1, 1);

		DialogFragment selector = (DialogFragment) settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag");
		ListView rows = list(selector.getDialog().getWindow().getDecorView());
		// The locations load asynchronously, so the test polls for a second row up to 100 times,
		// sleeping 50 ms and running the main looper each time.
		for (int i = 0; rows.getAdapter().getCount() < 2 && i < 100; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Row 1 is the SD card.
		rows.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();

		// The card's volume id from the second location is the value expected under
		// selectedStorageId.
		String cardId = storage.getLocations().get(1).getVolumeId();
		assertEquals(cardId, settings.getSharedPreferences("StoragePrefs", 0).getString("selectedStorageId", null));
		assertTrue(String.valueOf(fragment.findPreference("storage_location").getSummary()).startsWith("SD card"));
		FolioDescriptor d = new FolioDescriptor();
		d.id = "next";
		// A folio created after the choice must have its root under the card directory.
		File root = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(d).getRoot();
		assertTrue(root.getPath(), root.getPath().startsWith(card.getPath()));
	}

	/**
	 * Depth-first search of the view tree that returns the first ListView found, or null if there
	 * is none.
	 */
	private static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}
}
