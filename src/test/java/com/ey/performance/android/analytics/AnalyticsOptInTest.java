/*
 * Tests the usage-data opt-in and two event-formatting rules. Two tests launch the app and answer
 * the usage prompt with a given button. They then open a copied sample folio and compare what the
 * measurement library recorded since just before launch. Declining must record nothing, and
 * allowing must include a content-view event. The other two tests check that a long folio name
 * with accents is truncated in the event context, and that a micro-amount price keeps a decimal
 * point under a German default locale.
 */
package com.ey.performance.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptInTest {
	@Test
	public void nothingSentWhenUserDeclines() throws Exception {
		// An empty list prints as "[]", so this asserts that nothing at all was recorded after the
		// decline.
		assertEquals("[]", openFolioAnswering(DialogInterface.BUTTON_NEGATIVE).toString());
	}

	@Test
	public void folioViewSentWhenUserAllows() throws Exception {
		List<String> sent = openFolioAnswering(DialogInterface.BUTTON_POSITIVE);
		// The list itself is the failure message, so a failure shows what was recorded instead.
		assertTrue(sent.toString(), sent.contains("Content View event2"));
	}

	@Test
	public void aContextPartWithAccentsIsCutAtItsByteLimit() {
		TrackEvent event = new TrackEvent(TrackEventType.APP_START);
		event.folioName = "Édition spéciale de décembre";
		// The expected value ends mid-word, so the folio name is truncated inside the context
		// rather than dropped.
		assertEquals("AppStartup | Édition spéciale de déce", AnalyticsEventHelper.getEventContext(event));
	}

	@Test
	public void aPurchasePriceHasADecimalPointOnAGermanDevice() {
		Locale locale = Locale.getDefault();
		// The German locale uses a comma as its decimal separator, so locale-dependent formatting
		// would produce "0,99" here. The micros are divided by one million, giving 990000 → 0.99.
		// The finally block restores the default so later tests in the same process are
		// unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("0.99", AnalyticsEventHelper.getPriceFromPriceAmountMicros("990000"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Starts the app, answers its usage-data prompt, opens the sample folio; returns what the analytics stand-in was sent meanwhile. */
	private static List<String> openFolioAnswering(int button) throws Exception {
		File folio = Files.createTempDirectory("folio").toFile();
		TestServer.copy(Paths.get("stubs/fulfilment-content/sample-free"), folio.toPath());
		// Marks the app's external files directory as mounted so the app treats its storage as
		// usable.
		ShadowEnvironment.setExternalStorageState(MainApplication.getAppContext().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		List<String> tracked = ADMS_Measurement.sharedInstance(null).tracked;
		// The shared instance keeps events from earlier runs in this process, so counting from the
		// current size limits the result to this run.
		int before = tracked.size();
		Launcher.launch();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the dialog whose message is the usage prompt is answered; any other shown dialog is
		// left alone.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && shadowOf((AlertDialog) d).getMessage().toString().equals(d.getContext().getString(R.string.viewer_usage_prompt_body)))
				((AlertDialog) d).getButton(button).performClick();
		// The copied folder is passed as a file Uri under folio_dir, so the activity opens it
		// directly instead of through the library.
		FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, new Intent().putExtra("folio_dir", Uri.fromFile(folio))).setup().get();
		Field model = FolioActivity.class.getDeclaredField("_viewModel");
		model.setAccessible(true);
		Article first = ((FolioViewModel) model.get(activity)).getCurrentFolio().getArticles().get(0);
		// The first page counts as viewed once the page view has been tracked.
		for (int i = 0; i < 200 && !first.getPagesViewed().get(0); i++) {
			// Each round advances the UI clock 100 ms and sleeps 50 ms for background threads, for
			// up to 200 rounds. If the page is never marked viewed, the method still returns
			// whatever was recorded.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// Copied so the result does not change as the shared list keeps growing.
		return new ArrayList<>(tracked.subList(before, tracked.size()));
	}
}
