package com.ey.performance.android.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.library.CoverView;
import com.ey.performance.android.library.model.LibraryModel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part: on Wi-Fi, Play listing the paid sample at $1.99, it starts the manifest's launcher activity
 * from its launcher intent; reads what the library shows. */
public final class Launcher {

	public static ActivityController<? extends Activity> launch() throws Exception {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		IInAppBillingService.Stub.addSkuDetails("com.ey.sample.paid", "{\"productId\":\"com.ey.sample.paid\",\"type\":\"inapp\","
				+ "\"price\":\"$1.99\",\"price_amount_micros\":\"1990000\",\"price_currency_code\":\"USD\"}");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Runs the UI thread until the library update has ended and the covers stay the same. */
	public static List<String> awaitLibrary(Activity activity) throws Exception {
		Field f = activity.getClass().getDeclaredField("_libraryModel");
		f.setAccessible(true);
		LibraryModel model = (LibraryModel) f.get(activity);
		List<String> shown = null;
		boolean updateSeen = false;
		for (int stable = 0, i = 0; stable < 10 && i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			List<String> now = covers(activity);
			updateSeen |= model.getCurrentStateChangingOperation() != null;
			// an update that starts late under load is waited for, up to 6 s
			stable = (updateSeen || i > 60) && model.getCurrentStateChangingOperation() == null && now.equals(shown) ? stable + 1 : 0;
			shown = now;
		}
		return shown;
	}

	/** Each visible cover as "title | number and date | state". */
	public static List<String> covers(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof CoverView && v.getVisibility() == View.VISIBLE)
			out.add(text(v, R.id.cover_title) + " | " + text(v, R.id.cover_subtitle) + " | " + text(v, R.id.cover_state));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static String text(View v, int id) {
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}

	public static List<String> dialogs() {
		return dialogs(null);
	}

	/** The messages of the alert dialogs showing over this activity (any activity if null). */
	public static List<String> dialogs(Activity activity) {
		List<String> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && (activity == null || ((ContextWrapper) d.getContext()).getBaseContext() == activity))
				out.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		return out;
	}
}
