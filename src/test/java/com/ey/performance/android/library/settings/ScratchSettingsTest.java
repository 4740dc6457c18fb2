package com.ey.performance.android.library.settings;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.InAppBrowserActivity;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchSettingsTest {
	@Test
	public void storage() throws Exception {
		final File sd = new File(MainApplication.getAppContext().getCacheDir(), "sdcard1");
		StorageUtils su = new StorageSelectorFragment()._storageUtils;
		Field f = StorageUtils.class.getDeclaredField("_deviceUtils");
		f.setAccessible(true);
		f.set(su, new DeviceUtils() { @Override public String getEnv(String n) { return "SECONDARY_STORAGE".equals(n) ? sd.getPath() : null; } });
		ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_MOUNTED);
		System.out.println("EXTDIRS " + su.getExternalStorageDirs() + " internal " + MainApplication.getAppContext().getExternalFilesDir(null));
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(library).clickMenuItem(R.id.menu_settings);
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, Shadows.shadowOf(library).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		PreferenceFragment pf = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) pf.getView().findViewById(android.R.id.list);
		for (int p = 0; p < list.getAdapter().getCount(); p++) System.out.println("ROW " + list.getAdapter().getItem(p) + " " + ((android.preference.Preference)list.getAdapter().getItem(p)).getSummary()+ " en " + list.getAdapter().isEnabled(p));
		list.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		DialogFragment d = (DialogFragment) settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag");
		System.out.println("DIALOG " + d);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		ListView sl = find(d.getDialog().getWindow().getDecorView());
		System.out.println("SL " + sl + " count " + (sl == null ? -1 : sl.getAdapter().getCount()));
		for (int p = 0; sl != null && p < sl.getAdapter().getCount(); p++) System.out.println("LOC " + sl.getAdapter().getItem(p) + " en " + sl.getAdapter().isEnabled(p));
		sl.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		System.out.println("SELECTED " + su.getSelectedLocationVolumeId() + " prefs " + MainApplication.getAppContext().getSharedPreferences("StoragePrefs", 0).getAll());
		FolioDescriptor fd = new FolioDescriptor(); fd.id = "f1";
		Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(fd);
		System.out.println("ROOT " + folio.getRoot());
		for (int p = 0; p < list.getAdapter().getCount(); p++) System.out.println("ROW " + list.getAdapter().getItem(p) + " " + ((android.preference.Preference)list.getAdapter().getItem(p)).getSummary());
	}

	@Test
	public void browser() throws Exception {
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("PP click " + Shadows.shadowOf(library).clickMenuItem(R.id.menu_privacy_policy));
		System.out.println("PP intent " + Shadows.shadowOf(library).getNextStartedActivity());
		Uri u = Uri.parse("http://127.0.0.1:8089/privacy");
		com.ey.performance.android.content.overlays.binding.OverlayActionTasks.createTaskForAction(new com.ey.performance.android.foliomodel.OpenLinkAction(u, false, true), null, "l", com.ey.performance.android.foliomodel.OnEventOverlayBinding.Type.CLICK, null).run();
		ShadowLooper.idleMainLooper();
		Intent i = Shadows.shadowOf(library).getNextStartedActivity();
		System.out.println("NC intent " + i);
		InAppBrowserActivity b = Robolectric.buildActivity(InAppBrowserActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		android.webkit.WebView wv = (android.webkit.WebView) b.findViewById(R.id.in_app_browser_web_view);
		System.out.println("WV " + wv + " url " + wv.getUrl());
		wv.getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:8089/privacy/more");
		System.out.println("WV2 url " + wv.getUrl() + " canBack " + wv.canGoBack());
		android.view.View bar = b.getActionBar().getCustomView();
		android.view.View back = bar.findViewById(R.id.in_app_browser_action_bar_back_button);
		System.out.println("back enabled " + back.isEnabled());
		back.performClick();
		System.out.println("after back " + wv.getUrl() + " fwd enabled " + bar.findViewById(R.id.in_app_browser_action_bar_forward_button).isEnabled());
		bar.findViewById(R.id.in_app_browser_action_bar_forward_button).performClick();
		System.out.println("after fwd " + wv.getUrl());
		bar.findViewById(R.id.in_app_browser_action_bar_external_button).performClick();
		System.out.println("ext intent " + Shadows.shadowOf(b).getNextStartedActivity());
		Shadows.shadowOf(b.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, u), new android.content.pm.ResolveInfo());
		com.ey.performance.android.content.overlays.binding.OverlayActionTasks.createTaskForAction(new com.ey.performance.android.foliomodel.OpenLinkAction(u, false, false), null, "l", com.ey.performance.android.foliomodel.OnEventOverlayBinding.Type.CLICK, null).run();
		ShadowLooper.idleMainLooper();
		System.out.println("NC ext intent " + Shadows.shadowOf(b).getNextStartedActivity());
	}
	static ListView find(android.view.View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { ListView l = find(((android.view.ViewGroup) v).getChildAt(i)); if (l != null) return l; }
		return null;
	}
}
