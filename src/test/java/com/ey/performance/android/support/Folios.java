package com.ey.performance.android.support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ey.performance.android.R;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.library.CoverView;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The user's part in the library's folio jobs: tapping covers, waiting for downloads, opening a folio. */
public final class Folios {

	/** Launches the library (Launcher) on a device with mounted, roomy storage and waits for its covers. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		mountStorage();
		ActivityController<? extends Activity> controller = Launcher.launch();
		Launcher.awaitLibrary(controller.get());
		return controller;
	}

	/** The app's external storage mounted, with room for the samples. */
	public static void mountStorage() {
		File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
	}

	public static Folio folio(Activity library, String id) throws Exception {
		return ((LibraryModel) field(library, "_libraryModel")).getFolios().get(id);
	}

	public static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** The cover whose number and date line starts with subtitle. */
	public static View cover(Activity library, String subtitle) {
		return find(library.getWindow().getDecorView(), subtitle);
	}

	private static View find(View v, String subtitle) {
		if (v instanceof CoverView && String.valueOf(((TextView) v.findViewById(R.id.cover_subtitle)).getText()).startsWith(subtitle))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), subtitle);
			if (found != null)
				return found;
		}
		return null;
	}

	public static void tap(Activity library, String subtitle) {
		cover(library, subtitle).performClick();
	}

	/** Taps the cover and waits until the download has ended with the folio viewable. */
	public static void download(Activity library, Folio folio) throws Exception {
		tap(library, folio.getFolioNumber());
		await(() -> folio.isViewable() && folio.getCurrentStateChangingOperation() == null);
	}

	/** Taps the viewable cover, opens the folio activity it starts and waits until its articles are parsed. */
	public static ActivityController<FolioActivity> view(Activity library, Folio folio) throws Exception {
		tap(library, folio.getFolioNumber());
		Intent[] view = new Intent[1];
		await(() -> (view[0] = shadowOf(library).getNextStartedActivity()) != null);
		ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class, view[0]).setup();
		await(() -> folio.getArticles().stream().allMatch(Article::isArticleManifestLoaded));
		return reader;
	}

	/** Runs the UI thread until done holds, up to a minute. */
	public static void await(BooleanSupplier done) throws Exception {
		boolean ok = false;
		for (int i = 0; i < 600 && !(ok = done.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ok);
	}
}
