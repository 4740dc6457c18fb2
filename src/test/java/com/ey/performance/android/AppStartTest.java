/*
 * Starts a local fulfilment server and launches the app until the library shows. It then checks
 * that exactly the two sample folio covers appear, in order, with their labels and prices. It also
 * checks that no distribution-error dialog was shown. The server port, content, covers and dialogs
 * are printed for inspection.
 */
package com.ey.performance.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start as its host does it; `mvn -B -q test -Dtest=AppStartTest` prints what the library shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsTheCoversOfBothSampleFolios() throws Exception {
		TestServer server = TestServer.start();
		try {
			Activity library = Launcher.launch().get();
			List<String> covers = Launcher.awaitLibrary(library);
			List<String> dialogs = Launcher.dialogs(library);
			System.out.println("Fulfilment server: http://127.0.0.1:" + server.server.getPort() + " serving " + server.content);
			System.out.println(library.getClass().getSimpleName() + " shows " + covers.size() + " covers (title | number · date | state):");
			for (String cover : covers)
				System.out.println("  " + cover);
			System.out.println("Dialogs: " + dialogs);
			// List equality checks order as well as content, so the paid cover must come before
			// the free one.
			assertEquals(Arrays.asList("Sample Monthly | Paid issue · Jun 1, 2014 | $1.99",
					"Sample Monthly | Free issue · May 1, 2014 | Free"), covers);
			assertFalse(dialogs.contains(library.getString(R.string.error_distribution)));
		} finally {
			// Stopping in finally frees the server's port even when an assertion fails.
			server.stop();
		}
	}
}
