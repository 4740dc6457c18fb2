/*
 * Tests buying and receipt registration for the paid sample from the library. setUp routes the
 * billing bind intent to a plain Binder, starts TestServer, launches the library and looks up the
 * paid folio. The tests use IInAppBillingService.Stub's static purchase record, which tearDown
 * clears so purchases do not carry over between tests.
 */
package com.ey.performance.android.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationFactory;
import com.ey.performance.android.library.operation.OperationState;
import com.ey.performance.android.library.operation.exceptions.PurchasingException;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.support.Folios;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolioPurchaseTest
{
	private static final String PAID = "com.ey.sample.paid";
	private TestServer _server;
	private Activity _activity;
	private Folio _folio;

	@Before
	public void setUp() throws Exception
	{
		// The host binds Play's billing service to the stand-in.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
		_server = TestServer.start();
		_activity = Launcher.launch().get();
		Launcher.awaitLibrary(_activity);
		_folio = Folios.folio(_activity, "sample-paid");
	}

	@After
	public void tearDown()
	{
		IInAppBillingService.Stub.clearPurchases();
		_server.stop();
	}

	@Test
	public void buyingFromTheCoverIsRefusedByTheUnpaidStore() throws Exception
	{
		List<String> before = Launcher.covers(_activity);
		Folios.tap(_activity, _folio.getFolioNumber());
		// The purchase operation is read right after the tap, before any looper work can clear it.
		Operation<?> purchase = _folio.getCurrentStateChangingOperation();
		await(purchase::isDone);
		// With no recorded purchase, the operation fails with PurchasingException, and the covers
		// and purchase state stay as they were.
		assertEquals(OperationState.FAILED, purchase.getState());
		assertTrue(purchase.getThrowable() instanceof PurchasingException);
		assertEquals(before, Launcher.awaitLibrary(_activity));
		assertTrue(_folio.canPurchase());
	}

	@Test
	public void reportedPurchaseIsRegisteredAndTheFolioBecomesDownloadable() throws Exception
	{
		// A purchase with purchaseState 0 is recorded for the paid product, with its order id,
		// token and signature.
		IInAppBillingService.Stub.recordPurchase(PAID, "{\"productId\":\"" + PAID + "\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "sig");
		PurchasingServiceFactory store = (PurchasingServiceFactory) Folios.field(_activity, "_purchasingServiceFactory");
		// The receipt is read back through the activity's own purchasing service, so it has the
		// app's format.
		Receipt receipt = store.getPurchasingService().getReceipts().get(0);
		// The server is told that this receipt entitles the paid product.
		_server.server.addReceipt(receipt.toString(), PAID);

		// The register operation comes from the cover's factory and is run directly on the test
		// thread, so its state is final once run returns.
		Operation<?> register = ((OperationFactory) Folios.field(Folios.cover(_activity, _folio.getFolioNumber()), "_operationFactory")).createRegisterReceipt(_folio, receipt);
		register.run();
		assertEquals(OperationState.COMPLETED, register.getState());
		assertEquals("receipt", _folio.getEntitlementType());
		// The paid June issue is the newest, so its cover is first; it must now offer Download.
		assertTrue(Launcher.awaitLibrary(_activity).get(0).endsWith(" | Download"));
		String ticket = _activity.getSharedPreferences("EntitlementPrefs", 0).getString("entitlementTicket", null);
		// The ticket saved by registration must unlock the paid folio's catalog on the server.
		HttpURLConnection catalog = (HttpURLConnection) new URL("http://127.0.0.1:8089/issues/sample-paid/catalog/v2/1?entitlementTicket=" + ticket).openConnection();
		assertEquals(200, catalog.getResponseCode());
	}

	/**
	 * Polls up to 400 times, advancing the main looper 10 ms and then sleeping 25 ms each time.
	 * The assertion after the loop fails the test on timeout.
	 */
	private static void await(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}
}
