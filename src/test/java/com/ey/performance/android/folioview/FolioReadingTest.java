/*
 * Runs the app end to end under Robolectric against a local test server. Each test starts with the
 * free sample downloaded, opens the reader with open(), drives it with synthetic touches and menu
 * clicks, and reads the on-screen position back through shown(). frames() must run after every
 * input, because scrolling and snapping only advance as the main looper is idled and the window is
 * drawn.
 */
package com.ey.performance.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ey.performance.android.R;
import com.ey.performance.android.folioview.view.ScrollView2D;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.support.Folios;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The free sample, downloaded from the library and read on a tablet (the folio's 768x1024 page fills the screen):
 * its intro and its two-page story lie side by side, each article's pages one below the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp")
public class FolioReadingTest {
	private TestServer _server;
	private ActivityController<? extends Activity> _library;
	/**
	 * Null until open() builds the reader, which frames() checks before drawing.
	 */
	private ActivityController<FolioActivity> _reader;

	@Before
	public void downloadTheFreeSample() throws Exception {
		ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
		_server = TestServer.start();
		_library = Folios.launch();
		// The download happens before each test, so every test begins with the sample installed.
		Folios.download(_library.get(), Folios.folio(_library.get(), "sample-free"));
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void swipesGoToTheNextArticleAndItsNextPage() throws Exception {
		open();
		assertEquals("0:0 page1.png", shown());
		// A 300 px swipe to the left moves the folio to the next article. The upward 500 px swipe
		// below moves that article to its next page.
		swipe(700, 500, 400, 500);
		assertEquals("1:0 page1.png", shown());
		swipe(500, 900, 500, 400);
		assertEquals("1:1 page2.png", shown());
		// The folio's focus index counts articles, and each article's focus index counts its
		// pages.
		assertEquals(1, folio().getScrollPosition().getFocusIndex());
		assertEquals(1, folio().getArticles().get(1).getScrollPosition().getFocusIndex());
	}

	@Test
	public void tocJumpsToTheFirstArticleAndALinkAndBackMoveBetweenArticles() throws Exception {
		open();
		swipe(700, 500, 400, 500);
		// A tap in the middle of the page is expected to show the action bar, which holds the
		// table of contents item.
		tap(400, 500);
		assertTrue(_reader.get().getActionBar().isShowing());
		shadowOf(_reader.get()).clickMenuItem(R.id.menu_toc);
		frames(40);
		ListView toc = (ListView) _reader.get().findViewById(R.id.folio_toc_list_view);
		// The list is expected to mark article 1 as current before the jump.
		assertEquals(1, toc.getCheckedItemPosition());
		toc.performItemClick(toc.getChildAt(0), 0, 0);
		frames(40);
		assertEquals("0:0 page1.png", shown());
		assertFalse(toc.isShown());
		// _backButton is private, so reflection reads it to check that the back item became
		// visible after the jump.
		Field back = FolioActivity.class.getDeclaredField("_backButton");
		back.setAccessible(true);
		assertTrue(((MenuItem) back.get(_reader.get())).isVisible());

		tap(660, 930); // the intro's "next" button, a navto://story link
		assertEquals("1:0 page1.png", shown());
		shadowOf(_reader.get()).clickMenuItem(R.id.menu_back);
		frames(40);
		assertEquals("0:0 page1.png", shown());
	}

	@Test
	public void theReadingPositionComesBackWhenTheFolioIsOpenedAgainAfterARestart() throws Exception {
		open();
		swipe(700, 500, 400, 500);
		swipe(500, 900, 500, 400);
		// The order follows the system's: back pressed, reader paused, library brought back, then
		// reader stopped and destroyed. frames(20) lets any work the teardown posted run before
		// the library itself is destroyed.
		_reader.get().onBackPressed();
		_reader.pause();
		_library.restart().start().resume();
		_reader.stop().destroy();
		frames(20);
		_library.pause().stop().destroy();

		// Calling the application's onCreate again, then launching a fresh library, stands in for
		// a process restart. Only saved state can bring the reading position back.
		RuntimeEnvironment.getApplication().onCreate();
		_library = Launcher.launch();
		Launcher.awaitLibrary(_library.get());
		open();
		assertEquals("1:1 page2.png", shown());
	}

	@Test
	public void aPdfPageWithoutAThumbnailShows() throws Exception {
		Path intro = new File(Folios.folio(_library.get(), "sample-free").getArticles().get(0).getRoot(), "Folio.xml").toPath();
		// The intro's Folio.xml on disk is edited before opening. The replace matches the
		// thumbnail element text exactly, so any other spelling of it would leave the file
		// unchanged.
		Files.writeString(intro, Files.readString(intro).replace("<thumbnail source=\"page2_thumb.png\"/>", ""));
		open();
		swipe(500, 900, 500, 400);
		assertEquals("0:1 page2.pdf", shown());
	}

	@Test
	public void aZoomedPageKeepsTheFocusWhileItsLowerHalfIsRead() throws Exception {
		open();
		swipe(700, 500, 400, 500);
		ScrollView2D story = zoomedStory(4f);
		// At zoom 4 the first page spans 0 to 4h. Scrolling to 0.55·h·4 = 2.2h (2253 px when h is
		// 1024) shows 2.2h to 3.2h, which is still inside page 0, so the focus must stay 0.
		story.scrollTo(0, Math.round(0.55f * story.getHeight() * 4));
		frames(40);
		assertEquals(0, folio().getArticles().get(1).getScrollPosition().getFocusIndex());
	}

	@Test
	public void aJumpToAPageOfAZoomedArticleGoesThere() throws Exception {
		open();
		swipe(700, 500, 400, 500);
		zoomedStory(2f).scrollTo(200, 300);
		frames(5);
		// The test expects position 1.0 in article 1 to show its second page, even though the
		// article was zoomed and scrolled first.
		_reader.get()._navigationController.setArticlePosition(1, 1.0, false);
		frames(40);
		assertEquals("1:1 page2.png", shown());
	}

	/** The story's pages, zoomed in as a pinch would. */
	private ScrollView2D zoomedStory(float zoom) throws Exception {
		// The view for article i has id i, as shown() also uses. Its first child is that article's
		// vertical scroll view.
		ViewGroup pages = (ViewGroup) ((ViewGroup) _reader.get().findViewById(R.id.folio_view)).getChildAt(0).findViewById(1);
		ScrollView2D story = (ScrollView2D) pages.getChildAt(0);
		// zoomTo is private, so it is called by reflection.
		Method zoomTo = ScrollView2D.class.getDeclaredMethod("zoomTo", float.class, float.class, float.class, boolean.class);
		zoomTo.setAccessible(true);
		zoomTo.invoke(story, zoom, 0f, 0f, true);
		return story;
	}

	/** Taps the viewable cover and starts the activity that ViewFolio asked for, as the system would. */
	private void open() throws Exception {
		Folios.tap(_library.get(), "Free issue");
		Intent intent = null;
		// Polls for up to 100 frames until the library starts an activity. If none is started,
		// intent stays null and the next line fails.
		for (int i = 0; i < 100 && intent == null; i++) {
			frames(1);
			intent = shadowOf(_library.get()).getNextStartedActivity();
		}
		assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
		// The library is paused before the reader is created and stopped after it, in the order
		// the system would use.
		_library.pause();
		_reader = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		_library.stop();
		frames(40);
	}

	private Folio folio() {
		return _reader.get()._viewModel.getCurrentFolio();
	}

	/** "article:page file" of what fills the screen: the folio's and the article's scroll offsets in pages. */
	private String shown() {
		ViewGroup folioView = (ViewGroup) _reader.get().findViewById(R.id.folio_view);
		View folio = folioView.getChildAt(0);
		// Integer division of scroll by size gives the index. For example, scrollX 768 on a
		// 768-wide folio gives article 1.
		int article = folio.getScrollX() / folio.getWidth();
		ViewGroup pages = (ViewGroup) folio.findViewById(article);
		View articleScroll = pages.getChildAt(0);
		int page = articleScroll.getScrollY() / articleScroll.getHeight();
		ViewGroup content = (ViewGroup) ((ViewGroup) articleScroll).getChildAt(0);
		String file = "none";
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			// Looks for the page group whose top sits exactly at the article's scroll offset. Its
			// last child is taken as the asset view, and the text after the last '/' of its
			// toString is used as the file name.
			if (v.getTop() == articleScroll.getScrollY() && v.getLeft() == 0 && v instanceof ViewGroup) {
				String asset = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1).toString();
				file = asset.substring(asset.lastIndexOf('/') + 1);
			}
		}
		return article + ":" + page + " " + file;
	}

	private void swipe(float x0, float y0, float x1, float y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		Activity a = _reader.get();
		// Sends a down event, five moves 10 ms apart at even steps, then an up at 60 ms. For
		// swipe(700,500,400,500), the moves land at x 640, 580, 520, 460 and 400.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
		frames(40);
	}

	private void tap(float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		_reader.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		_reader.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(40);
	}

	/** Frames of 16 ms: the UI thread runs and the reader's window is drawn (animations step on draw). */
	private void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// idleFor moves the emulated clock 16 ms and runs what came due. The short real sleep
			// gives time to work off the main thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(5);
			// Drawing is skipped before open() and after the reader is destroyed.
			if (_reader != null && !_reader.get().isDestroyed()) {
				View d = _reader.get().getWindow().getDecorView();
				d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}
}
