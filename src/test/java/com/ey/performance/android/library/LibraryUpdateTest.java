/*
 * Tests the library's refresh against the server's content folder and its fallback to the database
 * when offline. The first test copies a folio folder under a new id to add a cover, then deletes
 * its Folio.xml to remove it again. The second test starts with no server, then with one, then
 * restarts the application while the server is down.
 */
package com.ey.performance.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ey.performance.android.R;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {

	@Test
	public void refreshShowsACoverPerServerFolioAndDropsRemovedOnes() throws Exception {
		TestServer server = TestServer.start();
		try {
			ActivityController<?> app = Launcher.launch();
			assertEquals(2, Launcher.awaitLibrary(app.get()).size());

			// The third folio is the free sample copied, with its id, title and date rewritten in
			// Folio.xml as UTF-8.
			File third = new File(server.content, "sample-third"), xml = new File(third, "Folio.xml");
			TestServer.copy(new File(server.content, "sample-free").toPath(), third.toPath());
			Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), "UTF-8").replace("sample-free", "sample-third")
					.replace("Free issue", "Third issue").replace("2014-05-01", "2014-07-01").getBytes("UTF-8"));
			app.pause().resume();
			List<String> covers = Launcher.awaitLibrary(app.get());
			assertEquals(3, covers.size());
			// The July folio comes first, so covers are listed newest first; after it is removed,
			// the June paid issue leads.
			assertEquals("Sample Monthly | Third issue · Jul 1, 2014 | Free", covers.get(0));

			// Deleting only the descriptor file is enough for the refresh to drop the folio.
			Files.delete(xml.toPath());
			app.pause().resume();
			covers = Launcher.awaitLibrary(app.get());
			assertEquals(2, covers.size());
			assertTrue(covers.get(0).startsWith("Sample Monthly | Paid issue"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void offlineStartShowsTheErrorAndARestartKeepsTheLibraryFromTheDatabase() throws Exception {
		ActivityController<?> app = Launcher.launch();
		Activity library = app.get();
		// With no server, the library shows no covers and the distribution error dialog.
		assertTrue(Launcher.awaitLibrary(library).isEmpty());
		String error = library.getString(R.string.error_distribution);
		assertTrue(Launcher.dialogs(library).contains(error));

		TestServer server = TestServer.start();
		app.pause().resume();
		assertEquals(2, Launcher.awaitLibrary(library).size());
		server.stop();
		// The activity is fully destroyed before the application is recreated, as a process
		// restart would do.
		app.pause().stop().destroy();

		// The process starts anew (a new object graph over the same database), the server still down.
		RuntimeEnvironment.getApplication().onCreate();
		// The relaunched library must show the two covers stored in the database during the online
		// run, without the error.
		library = Launcher.launch().get();
		assertEquals(2, Launcher.awaitLibrary(library).size());
		assertFalse(Launcher.dialogs(library).contains(error));
	}
}
