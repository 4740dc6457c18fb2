/*
 * Opens the sample folio in FolioActivity through its folio_dir extra and tests three overlay
 * kinds by delivering synthetic taps to the activity. Overlays are found by a depth-first walk of
 * the window's view tree, matching on type and data id. Private fields are read by reflection.
 * Every step relies on idle, which alternates real sleeps with advancing the UI clock so that
 * loading, layout and animations have happened before each assertion.
 */
package com.ey.performance.android.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ey.performance.android.content.delegates.IPlayable;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.controller.NavigationController;
import com.ey.performance.android.folioview.model.FolioViewModel;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

/**
 * The overlays of the sample folio's first article, opened through FolioActivity's side-load extras and tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest
{
	private static final File SAMPLE = new File("stubs/fulfilment-content/sample-free").getAbsoluteFile();
	private FolioActivity _activity;

	@Before
	public void openSampleFolio() throws Exception
	{
		// the default 16 MB heap class leaves no room for the second page's content
		ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
		// setup() takes the activity through create, start, resume and visible. idle(30) then
		// allows about 1.5 s of real time and 3 s of UI time for loading.
		_activity = Robolectric.buildActivity(FolioActivity.class, new Intent().putExtra("folio_dir", SAMPLE.getPath())).setup().get();
		idle(30);
	}

	/** Lets the app's background threads run, then the UI thread for 100 ms of its clock, per step. */
	private static void idle(int steps) throws InterruptedException
	{
		for (int i = 0; i < steps; i++)
		{
			// Sleeping first lets background threads post their results before the UI thread runs
			// them.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** A finger down and up on the view's centre, as FolioActivity gets the touches that its views leave. */
	private void tap(View view) throws InterruptedException
	{
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Screen coordinates of the view's centre: a view at (100, 200) sized 80×40 gives (140,
		// 220).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		_activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, a quick tap. idle(5) then lets the reaction
		// play out.
		_activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(5);
	}

	private <T> T overlay(View view, Class<T> type, String id)
	{
		// The first match in depth-first order wins, so a view earlier in the tree with the same
		// type and id hides later ones.
		if (type.isInstance(view) && ((IOverlayView) view).getData().id.equals(id))
		{
			return type.cast(view);
		}
		// The loop condition also serves as the ViewGroup check, so a leaf view skips the loop and
		// yields null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = overlay(((ViewGroup) view).getChildAt(i), type, id);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private <T> T overlay(Class<T> type, String id)
	{
		return overlay(_activity.getWindow().getDecorView(), type, id);
	}

	private static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void buttonNavtoActionMovesToItsArticle() throws Exception
	{
		FolioViewModel viewModel = (FolioViewModel) field(_activity, "_viewModel");
		// The folio opens focused on its first article.
		assertEquals(0, viewModel.getCurrentFolio().getScrollPosition().getFocusIndex());

		tap(overlay(ButtonOverlayView.class, "next"));

		// The button with id next must move the focus to the second article.
		assertEquals(1, viewModel.getCurrentFolio().getScrollPosition().getFocusIndex());
	}

	@Test
	public void slideshowTapShowsItsNextState() throws Exception
	{
		MultiStateOverlayView gallery = overlay(MultiStateOverlayView.class, "gallery");
		int shown = gallery.getCurrentIndex();
		// the slideshow plays by itself: tap just after a step, its next one is 2 s away
		for (int i = 0; i < 30 && gallery.getCurrentIndex() == shown; i++)
		{
			idle(1);
		}
		shown = gallery.getCurrentIndex();

		tap(gallery);

		// The index wraps around: with 3 states and index 2 shown, the expected index is 0.
		assertEquals((shown + 1) % gallery.getStateCount(), gallery.getCurrentIndex());
	}

	@Test
	public void audioPlaysAndPausesOnTaps() throws Exception
	{
		Uri tone = Uri.fromFile(new File(SAMPLE, "intro/tone.wav"));
		// Registers a 2000 ms duration with no preparation delay for the tone file, so the shadow
		// media player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(_activity, tone), new ShadowMediaPlayer.MediaInfo(2000, 0));
		((NavigationController) field(_activity, "_navigationController")).setArticlePosition(0, 1, false);
		idle(10);
		AudioOverlayView audio = overlay(AudioOverlayView.class, "tone");

		tap(audio);
		assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
		tap(audio);

		assertEquals(IPlayable.PlayState.PAUSED, audio.getPlayDelegate().getPlayState());
		// A positive progress shows that playback actually advanced between the two taps, beyond
		// the state flag changing.
		assertTrue(((AudioPlayable) field(audio, "_audioPlayable")).getProgress() > 0);
	}
}
