/*
 * Tests what happens to the free sample after it has been downloaded. setUp keeps the activity
 * controller, so update can pause and resume the library to make it refresh. It also keeps the
 * intro article's original root directory, so tests can tell whether an update moved it. The tests
 * then check the files on disk, the installed version and the folio state after an update
 * succeeds, after one fails, and after archiving.
 */
package com.ey.performance.android.library;

import static com.ey.performance.android.support.Folios.await;
import static com.ey.performance.android.support.Folios.download;
import static com.ey.performance.android.support.Folios.folio;
import static com.ey.performance.android.support.Folios.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.support.Folios;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Updating a downloaded folio to the server's newer article, and archiving it, from its cover. */
@RunWith(RobolectricTestRunner.class)
public class FolioUpdateTest {
	private TestServer _server;
	private ActivityController<? extends Activity> _controller;
	private Activity _library;
	private Folio _folio;
	private File _intro;

	@Before
	public void setUp() throws Exception {
		_server = TestServer.start();
		// The controller is kept because only it can pause and resume the activity in update.
		_library = (_controller = Folios.launch()).get();
		_folio = folio(_library, "sample-free");
		download(_library, _folio);
		// Captured before any update, since a successful update gives the article a new root.
		_intro = intro().getRoot();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/** Publishes intro/v2, refreshes the library by leaving and coming back, then taps Update. */
	private void update() throws Exception {
		// The server publishes version 2 of the sample-free folio.
		_server.server.publish("sample-free", 2);
		// Pausing and resuming makes the library refresh from the server, which turns the cover's
		// action into Update.
		_controller.pause().resume();
		await(() -> Launcher.covers(_library).contains("Sample Monthly | Free issue · May 1, 2014 | Update"));
		tap(_library, "Free issue");
		// update returns while the job is still active, so each test chooses its own end
		// condition.
		await(() -> _folio.isDownloading() && _folio.getCurrentStateChangingOperation().isActive());
	}

	private Article intro() {
		return _folio.getArticles().get(0);
	}

	@Test
	public void updateReplacesTheArticleFiles() throws Exception {
		update();
		await(() -> _folio.getCurrentStateChangingOperation() == null);
		// Version 2 ships page2.png where version 1 had page2.pdf, and the old article directory
		// is removed.
		assertEquals(2, intro().getInstalledVersion());
		assertTrue(new File(intro().getRoot(), "page2.png").isFile());
		assertFalse(new File(intro().getRoot(), "page2.pdf").exists());
		assertFalse(_intro.exists());

		Folios.view(_library, _folio);
		assertEquals("Welcome (updated)", intro().getTitle());
	}

	@Test
	public void updateWhosePartFailsKeepsTheOldArticle() throws Exception {
		// With the intro part damaged, the update must fail.
		_server.server.damage("intro");
		update();
		await(() -> Launcher.covers(_library).contains("Sample Monthly | Free issue · May 1, 2014 | Update")
				&& Launcher.dialogs().contains("The download was damaged. Try again."));
		// On failure, the article keeps its old root and files, so the folio stays installed and
		// viewable.
		assertEquals(_intro, intro().getRoot());
		assertTrue(intro().isInstalled());
		assertTrue(new File(_intro, "page2.pdf").isFile());
		assertTrue(_folio.isViewable());
	}

	@Test
	public void archiveLeavesTheFolioDownloadable() throws Exception {
		File root = _folio.getRoot();
		// A long click on the installed cover archives the folio; its action returns to Free.
		Folios.cover(_library, "Free issue").performLongClick();
		await(() -> Launcher.covers(_library).contains("Sample Monthly | Free issue · May 1, 2014 | Free"));
		assertFalse(root.exists());
		assertTrue(_folio.canDownload());

		// Clearing the object cache makes queryForId read the row from the database. This shows
		// the uninstalled state was persisted, not only held in memory.
		Folio.getDao().clearObjectCache();
		Folio stored = Folio.getDao().queryForId(_folio.getLocalStorageId());
		assertFalse(stored.isInstalled());
		assertTrue(stored.canDownload());
	}
}
