/*
 * Drives the sign-in card, opened from the library's user menu, against a local fulfilment server.
 * Each test starts the server and waits for the library to show; the server is stopped afterward.
 * One test signs in a user who holds an entitlement and checks the progress dialog, stored
 * preferences, menu title and the paid folio's entitlement type. It then signs out through the
 * same menu item and checks that all of these are cleared. The other test checks the error text
 * for a wrong password and for an empty password.
 */
package com.ey.performance.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ey.performance.android.R;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.support.Folios;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	private TestServer _server;
	private Activity _activity;

	@Before
	public void setUp() throws Exception
	{
		_server = TestServer.start();
		_activity = Launcher.launch().get();
		Launcher.awaitLibrary(_activity);
	}

	@After
	public void tearDown()
	{
		_server.stop();
	}

	@Test
	public void listedUserSignsInFromTheMenuAndSignsOut() throws Exception
	{
		_server.server.addEntitlement("reader@example.com", "com.ey.sample.paid");
		signIn("reader@example.com", "sample-password");
		// The progress dialog is added as a pending transaction; running it now lets the lookup by
		// tag find it at once.
		_activity.getFragmentManager().executePendingTransactions();
		assertNotNull(_activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));
		// The card being dismissed marks the end of a successful sign-in request.
		await(() -> _activity.getFragmentManager().findFragmentByTag("authDialog") == null);
		assertEquals(_activity.getString(R.string.menu_sign_out), menuTitle());
		SharedPreferences prefs = _activity.getSharedPreferences("EntitlementPrefs", 0);
		assertTrue(prefs.getBoolean("entitlementLoggedIn", false));
		assertEquals("reader@example.com", prefs.getString("entitlementLoginName", null));
		Launcher.awaitLibrary(_activity);
		Folio paid = Folios.folio(_activity, "sample-paid");
		// While signed in, the paid folio's entitlement comes through the integrator. Signing out
		// must reset it to an empty string, which the next wait checks.
		assertEquals("integrator", paid.getEntitlementType());

		// Once signed in, the same menu item signs the user out.
		shadowOf(_activity).clickMenuItem(R.id.menu_user);
		await(() -> "".equals(paid.getEntitlementType()));
		assertFalse(prefs.getBoolean("entitlementLoggedIn", true));
		assertNull(prefs.getString("entitlementToken", null));
		assertNull(prefs.getString("entitlementLoginName", null));
		assertEquals(_activity.getString(R.string.menu_sign_in), menuTitle());
	}

	@Test
	public void wrongPasswordAndEmptyFieldAreRefusedInTheCard() throws Exception
	{
		TextView error = signIn("reader@example.com", "wrong");
		// The error text is filled in only when the failed request returns, so this waits for any
		// text to appear.
		await(() -> error.getText().length() > 0);
		assertEquals(_activity.getString(R.string.SignInUi_ActivityFailure_LoginFailed), error.getText().toString());
		assertEquals(_activity.getString(R.string.menu_sign_in), menuTitle());

		((EditText) card().findViewById(R.id.Authentication_PasswordEditText)).setText("");
		idle();
		// The assertion follows the click with no idling, so the missing-password message must be
		// set during the click itself.
		card().findViewById(R.id.Authentication_SignInButton).performClick();
		assertEquals(_activity.getString(R.string.SignInUi_ActivityFailure_MissingPassword), error.getText().toString());
	}

	private TextView signIn(String user, String password) throws Exception
	{
		shadowOf(_activity).clickMenuItem(R.id.menu_user);
		idle();
		((EditText) card().findViewById(R.id.Authentication_AuthIdEditText)).setText(user);
		((EditText) card().findViewById(R.id.Authentication_PasswordEditText)).setText(password);
		card().findViewById(R.id.Authentication_SignInButton).performClick();
		// Returns the card's error view so callers can wait on its text.
		return (TextView) card().findViewById(R.id.Authentication_ProgressErrorTextView);
	}

	private View card()
	{
		// Each call looks the dialog up by tag again, so it throws once the card has been
		// dismissed.
		return ((DialogFragment) _activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog().getWindow().getDecorView();
	}

	private String menuTitle()
	{
		// Invalidating and idling lets the activity rebuild its options menu. Calling
		// onPrepareOptionsMenu directly then makes the title reflect the current sign-in state.
		_activity.invalidateOptionsMenu();
		idle();
		Menu menu = shadowOf(_activity).getOptionsMenu();
		_activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_user).getTitle().toString();
	}

	private static void idle()
	{
		// Advances the UI thread's clock by 10 ms, running whatever messages are due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private static void await(BooleanSupplier done) throws Exception
	{
		// Up to 400 rounds, each with 10 ms of UI time and a 25 ms sleep, gives about 10 s of real
		// time before the final assertion reports the timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}
}
