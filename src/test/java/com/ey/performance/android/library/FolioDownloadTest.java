/*
 * Robolectric tests that drive the library activity against a local TestServer and check the free
 * and paid sample folios. setUp starts the server before launching, because Folios.launch waits
 * for the library's covers. Each test taps covers through the Folios helpers, then polls with
 * await until the folio model, the cover text or the dialog text collected by Launcher changes.
 * tearDown stops the server, so the next test can start its own.
 */
package com.ey.performance.android.library;

import static com.ey.performance.android.support.Folios.await;
import static com.ey.performance.android.support.Folios.download;
import static com.ey.performance.android.support.Folios.field;
import static com.ey.performance.android.support.Folios.folio;
import static com.ey.performance.android.support.Folios.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;

import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.library.operation.exceptions.FolioDownloadException;
import com.ey.performance.android.library.operation.exceptions.PartDownloadException;
import com.ey.performance.android.library.operation.exceptions.SectionDownloadException;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.support.Folios;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;
import com.ey.performance.android.utils.ModificationKey;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's download job: a tap on a cover fetches the folio from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {
	private TestServer _server;
	private Activity _library;

	@Before
	public void setUp() throws Exception {
		_server = TestServer.start();
		_library = Folios.launch().get();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test
	public void freeFolioDownloadsToViewableAndItsArticlesParse() throws Exception {
		Folio folio = folio(_library, "sample-free");
		// The second tap on a cover that is already downloading is expected to stop the job. Once
		// no operation is running, the folio must still be downloadable rather than installed.
		tap(_library, "Free issue");
		tap(_library, "Free issue");
		await(() -> folio.getCurrentStateChangingOperation() == null);
		assertTrue(folio.canDownload());

		// download taps the cover again and returns only when the folio is viewable and no
		// operation is running.
		download(_library, folio);
		assertTrue(folio.isInstalled());
		// Cover text reads magazine, number with date, then the action; an installed folio shows
		// View instead of Download.
		assertTrue(Launcher.covers(_library).contains("Sample Monthly | Free issue · May 1, 2014 | View"));
		// The completion text is read from the standard android.text extra of notification id 0.
		assertEquals("Download complete", shadowOf(_library.getSystemService(NotificationManager.class))
				.getNotification(0).extras.getString("android.text"));

		// view opens the folio activity and waits until every article manifest is parsed, so the
		// article count and page counts below come from the downloaded files.
		Folios.view(_library, folio);
		assertEquals(2, folio.getArticles().size());
		for (Article article : folio.getArticles()) {
			assertTrue(new File(article.getRoot(), "Folio.xml").isFile());
			assertEquals(2, article.getPortraitPages());
		}
	}

	@Test
	public void partNotMatchingItsMd5Fails() throws Exception {
		// The expected dialog text comes from the same exception types the download raises: an
		// INVALID_MD5 part failure wrapped in a section failure. The test follows the app's own
		// wording.
		String invalidMd5 = new SectionDownloadException("", Collections.<Throwable>singletonList(
				new PartDownloadException(ViewerExceptionCode.INVALID_MD5, ""))).getUserFacingErrorMessage();
		// The server then serves the intro part damaged, so its checksum no longer matches.
		_server.server.damage("intro");
		Folio folio = folio(_library, "sample-free");
		tap(_library, "Free issue");
		await(() -> Launcher.dialogs().contains(invalidMd5));
		assertFalse(folio.isViewable());
		// After the failure, the cover falls back to Download rather than staying in a downloading
		// state.
		await(() -> Launcher.covers(_library).contains("Sample Monthly | Free issue · May 1, 2014 | Download"));
	}

	/** The app takes the paid folio as entitled (as after a receipt it could not register), the server holds no entitlement. */
	@Test
	public void paidFolioWithoutEntitlementIsRefused() throws Exception {
		// The expected refusal is a folio-level ENTITLEMENT_VERIFICATION_FAILED message.
		String refused = new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "").getUserFacingErrorMessage();
		Folio folio = folio(_library, "sample-paid");
		FolioDescriptor unsynced = new FolioDescriptor();
		unsynced.id = folio.getId();
		unsynced.entitlementType = "UNSYNCED";
		// Keyed updates accept the library model's modification key, so it is read by reflection
		// and passed with a descriptor that changes only entitlementType.
		folio.updateWith((ModificationKey) field(field(_library, "_libraryModel"), "_modificationKey"), unsynced);
		// Waiting for the Download action ensures the cover has taken up the changed entitlement
		// before it is tapped.
		await(() -> Launcher.covers(_library).contains("Sample Monthly | Paid issue · Jun 1, 2014 | Download"));
		tap(_library, "Paid issue");
		await(() -> Launcher.dialogs().contains(refused));
		assertFalse(folio.isInstalled());
		assertFalse(folio.isViewable());
	}
}
