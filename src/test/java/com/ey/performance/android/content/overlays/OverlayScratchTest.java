package com.ey.performance.android.content.overlays;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w768dp-h1024dp")
public class OverlayScratchTest {
	static void dump(View v, String indent) {
		int[] loc = new int[2]; v.getLocationOnScreen(loc);
		System.out.println(indent + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " a=" + v.getAlpha() + " scr=" + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
	static <T> void find(View v, Class<T> c, List<T> out) {
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
	}
	static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { Thread.sleep(50); Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); } }
	static void tap(FolioActivity a, View v) throws Exception {
		int[] loc = new int[2]; v.getLocationOnScreen(loc);
		float x = loc[0] + v.getWidth() * 0.9f, y = loc[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(10);
	}

	@Test
	public void open() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		org.robolectric.shadows.ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
		Intent intent = new Intent();
		intent.putExtra("folio_dir", new File("stubs/fulfilment-content/sample-free").getAbsolutePath());
		ActivityController<FolioActivity> c = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		idle(30);
		FolioActivity a = c.get();
		View root = a.getWindow().getDecorView();
		dump(root, "");
		java.lang.reflect.Field f = FolioActivity.class.getDeclaredField("_viewModel"); f.setAccessible(true); FolioViewModel vm = (FolioViewModel) f.get(a);
		System.out.println("POS before " + vm.getCurrentFolio().getScrollPosition().getFocusIndex());
		List<MultiStateOverlayView> ms = new ArrayList<>(); find(root, MultiStateOverlayView.class, ms);
		List<ButtonOverlayView> bs = new ArrayList<>(); find(root, ButtonOverlayView.class, bs);
		List<AudioOverlayView> au = new ArrayList<>(); find(root, AudioOverlayView.class, au);
		tap(a, bs.get(1));
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("LINK dialog " + d);
		if (d != null) { d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle(3); }
		System.out.println("LINK started " + Shadows.shadowOf(a).getNextStartedActivity());
		System.out.println("MSO index " + ms.get(0).getCurrentIndex());
		tap(a, ms.get(0));
		System.out.println("MSO index after tap " + ms.get(0).getCurrentIndex());
		android.net.Uri tone = android.net.Uri.fromFile(new File("stubs/fulfilment-content/sample-free/intro/tone.wav").getAbsoluteFile());
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(a.getApplicationContext(), tone), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
		java.lang.reflect.Field nf = FolioActivity.class.getDeclaredField("_navigationController"); nf.setAccessible(true); com.ey.performance.android.folioview.controller.NavigationController nav = (com.ey.performance.android.folioview.controller.NavigationController) nf.get(a);
		nav.setArticlePosition(0, 1.0, false);
		idle(10);
		System.out.println("AUDIO before tap " + au.get(0).getPlayDelegate().getPlayState() + " " + au.get(0).getLifecycleDelegate().getLifecycleState());
		tap(a, au.get(0));
		System.out.println("AUDIO after tap " + au.get(0).getPlayDelegate().getPlayState());
		tap(a, au.get(0));
		System.out.println("AUDIO after 2nd tap " + au.get(0).getPlayDelegate().getPlayState());
		nav.setArticlePosition(0, 0.0, false);
		idle(10);
		tap(a, bs.get(0));
		System.out.println("POS after " + vm.getCurrentFolio().getScrollPosition().getFocusIndex());
	}
}
