/*
 * Copies the free sample folio from the stubs content folder onto external storage. It then steps
 * through the SD card browser into that folder and opens the FolioActivity the browser starts.
 * Finally it checks that the folio's title and article titles appear on screen, with no library or
 * server started.
 */
package com.ey.performance.android.placeholder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.support.TestServer;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideLoadTest {
	@Test
	public void folioFolderPickedInBrowserOpensWithoutLibrary() throws Exception {
		File dst = new File(Environment.getExternalStorageDirectory(), "folios/sample-free");
		dst.getParentFile().mkdirs();
		// The source path is relative, so it resolves against the working directory of the test
		// run.
		TestServer.copy(Paths.get("stubs/fulfilment-content/sample-free"), dst.toPath());
		ShadowEnvironment.setExternalStorageState(MainApplication.getAppContext().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class, new Intent()).setup().get();
		click(browser, "folios");
		click(browser, "sample-free");
		FolioActivity folio = Robolectric.buildActivity(FolioActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		// Runs the main looper in 100 ms steps twenty times, sleeping between steps so background
		// loading can proceed.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// A folio that failed to open would finish the activity; one that opened leaves it
		// running.
		assertFalse(folio.isFinishing());
		List<String> texts = new ArrayList<>();
		collect(folio.getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sample Monthly", "Welcome", "The story")));
	}

	/**
	 * The browser's file list is the second child of its layout. Every row whose file name equals
	 * name is clicked.
	 */
	private static void click(SdcardBrowserActivity browser, String name) {
		ViewGroup layout = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) layout.getChildAt(1);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name))
				shadowOf(list).performItemClick(i);
	}

	/**
	 * Depth-first walk that collects the text of every TextView, parents before children.
	 */
	private static void collect(View v, List<String> out) {
		if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
