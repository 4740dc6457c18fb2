/*
 * Drives the app under Robolectric to check where links go: the privacy menu item and an open-link
 * action with its in-app flag off start an activity for the URL, while the flag on starts
 * InAppBrowserActivity, whose back and forward buttons then follow the pushed history.
 */
package com.ey.performance.android.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ey.performance.android.InAppBrowserActivity;
import com.ey.performance.android.R;
import com.ey.performance.android.content.overlays.binding.OverlayActionTasks;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OpenLinkAction;
import com.ey.performance.android.support.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
	private static final String PRIVACY = "http://127.0.0.1:8089/privacy", MORE = PRIVACY + "/more";

	@Test
	public void linkOpensInAppBrowserOrExternalBrowserAsItsSettingSays() throws Exception {
		Activity library = Launcher.launch().get();
		// Gives the package manager an activity for a VIEW intent on the privacy URL, so a lookup
		// for a handler of this link finds one.
		shadowOf(library.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY)), new ResolveInfo());

		shadowOf(library).clickMenuItem(R.id.menu_privacy_policy);
		assertEquals(PRIVACY, shadowOf(library).getNextStartedActivity().getDataString());

		open(false);
		// Each getNextStartedActivity call takes the oldest recorded start, so each step is
		// checked against the intent it caused and not an earlier one.
		Intent external = shadowOf(library).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + PRIVACY, external.getAction() + " " + external.getDataString());

		open(true);
		Intent inApp = shadowOf(library).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), inApp.getComponent().getClassName());
		// Robolectric only records started intents, so the browser is built by hand from the
		// intent the app sent.
		Activity browser = Robolectric.buildActivity(InAppBrowserActivity.class, inApp).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.in_app_browser_web_view);
		assertEquals(PRIVACY, web.getUrl());
		// Robolectric's WebView fetches nothing; history and progress are what a page load would give.
		ShadowWebView engine = shadowOf(web);
		engine.pushEntryToHistory(PRIVACY);
		engine.getWebViewClient().shouldOverrideUrlLoading(web, MORE);
		engine.pushEntryToHistory(MORE);
		engine.getWebChromeClient().onProgressChanged(web, 100);
		View bar = browser.getActionBar().getCustomView(), back = bar.findViewById(R.id.in_app_browser_action_bar_back_button),
				forward = bar.findViewById(R.id.in_app_browser_action_bar_forward_button);
		back.performClick();
		// Back from MORE lands on PRIVACY, the first history entry: nothing lies before it and
		// MORE after it, hence back off and forward on.
		assertEquals(PRIVACY + " " + false + " " + true, web.getUrl() + " " + back.isEnabled() + " " + forward.isEnabled());
		forward.performClick();
		assertEquals(MORE + " " + true + " " + false, web.getUrl() + " " + back.isEnabled() + " " + forward.isEnabled());
	}

	/**
	 * Runs the task the app builds for an open-link action on PRIVACY, then idles the main looper
	 * so anything it posted there has run before the caller reads the started activity.
	 */
	private static void open(boolean inApp) {
		OverlayActionTasks.createTaskForAction(new OpenLinkAction(Uri.parse(PRIVACY), false, inApp), null, "link",
				OnEventOverlayBinding.Type.CLICK, null).run();
		ShadowLooper.idleMainLooper();
	}
}
