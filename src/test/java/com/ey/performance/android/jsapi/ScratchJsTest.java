package com.ey.performance.android.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.R;
import com.ey.performance.android.WebViewActivity;
import com.ey.performance.android.library.settings.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchJsTest {
	@Test
	public void js() throws Exception {
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(library.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8089/privacy")), new android.content.pm.ResolveInfo());
		System.out.println("PP click " + Shadows.shadowOf(library).clickMenuItem(R.id.menu_privacy_policy));
		System.out.println("PP intent " + Shadows.shadowOf(library).getNextStartedActivity());
		Shadows.shadowOf(library).clickMenuItem(R.id.menu_about);
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog ad = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("ABOUT " + (ad == null ? null : Shadows.shadowOf(ad).getMessage()));
		LibraryApiMediator m = new LibraryApiMediator(new WebView(library));
		m._dialogApi.processAction(new JsApiAction(new JSONObject("{action:call,path:dialogService,data:{method:open,url:'http://127.0.0.1:8089/privacy'}}")));
		Intent i = Shadows.shadowOf(library).getNextStartedActivity();
		System.out.println("DLG intent " + i);
		Activity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
		System.out.println("WVA url " + ((WebView) w.findViewById(R.id.in_app_browser_web_view)).getUrl());
		w.finish();
		Robolectric.buildActivity(LibraryActivity.class).setup();
		Activity cur = com.ey.performance.android.MainApplication.getCurrentActivity();
		System.out.println("CUR " + cur);
		m._settingsApi.processAction(new JsApiAction(new JSONObject("{action:call,path:settingsService,data:{method:displaySettingsDialog}}")));
		System.out.println("SET intent " + Shadows.shadowOf(cur).getNextStartedActivity());
	}
}
