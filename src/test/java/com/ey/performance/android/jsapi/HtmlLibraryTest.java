/*
 * Drives the app as the HTML library page would. Setup packs the page into a temporary APK and
 * adds it as an asset path, so the launched library shows HtmlLibraryFragment loading it. out()
 * sends events to the page's bridge the way the web view would. await() runs the main looper and
 * parses each message the app loads into the page as a URL. Setup also performs the handshake and
 * a library update, which every test relies on.
 */
package com.ey.performance.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.ey.performance.android.HtmlLibraryFragment;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.support.Folios;
import com.ey.performance.android.support.Launcher;
import com.ey.performance.android.support.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The publisher's page (test resources assets/library/index.html) driving the app as the web view would. */
@RunWith(RobolectricTestRunner.class)
public class HtmlLibraryTest {
	private TestServer server;
	private WebView web;
	private ShadowWebView page;
	private JsApiMediator bridge;
	/**
	 * The last loaded URL already parsed, so await() reads only later loads.
	 */
	private String last;
	/**
	 * Every message the app has sent to the page so far, in arrival order.
	 */
	private final List<JSONObject> sent = new ArrayList<>();

	@Before
	public void openPageAndUpdateLibrary() throws Exception {
		server = TestServer.start();
		Folios.mountStorage();
		File apk = File.createTempFile("page", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
				InputStream in = getClass().getResourceAsStream("/assets/library/index.html")) {
			zip.putNextEntry(new ZipEntry("assets/library/index.html"));
			in.transferTo(zip);
		}
		// addAssetPath returns 0 when the path cannot be added.
		assertNotEquals(0, RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath()));
		Activity activity = Launcher.launch().get();
		Fragment library = activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
		assertTrue(library instanceof HtmlLibraryFragment);
		page = shadowOf(web = (WebView) library.getView());
		assertEquals("file:///android_asset/library/index.html", last = page.getLastLoadedUrl());
		// The app registers this object with the web view under that name.
		bridge = (JsApiMediator) page.getJavascriptInterface("_adobedps_native_bridge");
		out("{'type':'BridgeInitialized','bridgeLocation':'adobeDPS._bridge'}");
		out("{'type':'LibraryAPIReady','version':'2.0','id':'page'}");
		// The handshake must be answered with the configuration values before the update
		// transaction is added.
		await("configurationService", "applicationVersion");
		out(action("add", "transactionManager._allTransactions", "{'type':'LibraryUpdateTransaction','id':'page-1'}"));
		out(action("call", "transactionManager._allTransactions['page-1']", "{'method':'start'}"));
		// The transaction is done when the app tells the page to remove it.
		await("transactionManager._allTransactions", "\"remove\":\"page-1\"");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void pageGetsTheServerFoliosAndTheDeviceAndConfigurationValues() throws Exception {
		JSONObject device = await("deviceService", "os").getJSONObject("update");
		assertEquals("Android " + Build.VERSION.RELEASE, device.getString("os"));
		assertTrue(device.getBoolean("isOnline"));
		assertFalse(device.getString("deviceId").isEmpty());
		assertEquals("com.ey.performance.android", await("configurationService", "applicationID").getJSONObject("update").getString("applicationID"));
		List<String> folios = new ArrayList<>();
		// Collects the ids from every add on the folio map, across all messages.
		for (JSONObject m : sent)
			if (m.optString("path").equals("libraryService.folioMap") && m.has("add"))
				for (int i = 0; i < m.getJSONArray("add").length(); i++)
					folios.add(m.getJSONArray("add").getJSONObject(i).getString("id"));
		// Sorted because the order of the adds is not part of what is checked.
		assertEquals(List.of("sample-free", "sample-paid"), folios.stream().sorted().toList());
	}

	@Test
	public void downloadTransactionInstallsTheFolioAndViewOpensIt() throws Exception {
		out(action("add", "transactionManager._allTransactions", "{'type':'DownloadTransaction','id':'page-2','folio':'sample-free'}"));
		out(action("call", "transactionManager._allTransactions['page-2']", "{'method':'start'}"));
		await("libraryService.folioMap['sample-free']", "\"state\":1000");
		await("transactionManager._allTransactions", "\"remove\":\"page-2\"");
		// No message sent during the download may contain "error" anywhere. The whole log is the
		// failure text.
		assertFalse(String.valueOf(sent), String.valueOf(sent).contains("error"));
		out(action("add", "transactionManager._allTransactions", "{'type':'ViewTransaction','id':'page-3','folio':'sample-free'}"));
		out(action("call", "transactionManager._allTransactions['page-3']", "{'method':'start'}"));
		await("transactionManager._allTransactions", "\"remove\":\"page-3\"");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("sample-free", view.getStringExtra("folioId"));
	}

	@Test
	public void webLinkOnThePageOpensInTheDeviceBrowserNotInThePage() {
		String link = "http://www.example.com/";
		// Registers a resolver for the VIEW intent. A true return means the web view does not load
		// the link itself.
		shadowOf(web.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void aPageThatIsGoneIsNotKeptByTheServices() throws Exception {
		WeakReference<JsApiMediator> gone = activatedPage();
		// Up to 20 collections, 10 ms apart. A cleared reference means no service holds the
		// mediator strongly.
		for (int i = 0; i < 20 && gone.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(gone.get());
	}

	/** A second library page whose bridge activated every library service, as its Ready event does, then went away. */
	private WeakReference<JsApiMediator> activatedPage() {
		JsApiMediator mediator = new LibraryApiMediator(new WebView(web.getContext()));
		// Activates every service on the throwaway mediator, so each one could keep a reference to
		// it.
		for (JsApiService service : mediator._services.values())
			service.activate(mediator);
		return new WeakReference<>(mediator);
	}

	private static String action(String action, String path, String data) {
		// The path is double-quoted because paths such as ['page-1'] contain single quotes.
		// org.json accepts the single-quoted rest when out() parses it.
		return "{'type':'LibraryAPIActions','actions':[{'action':'" + action + "','path':\"" + path + "\",'data':" + data + "}]}";
	}

	/** Sends the event as the page's JSON.stringify would, on a thread of its own as the web view calls the bridge. */
	private void out(String event) throws Exception {
		// Parsing and re-serializing turns the single-quoted test text into double-quoted JSON.
		String json = new JSONObject().put("event", new JSONObject(event)).toString();
		Thread t = new Thread(() -> bridge.out(json));
		t.start();
		// join makes the bridge call finish before the test goes on.
		t.join();
	}

	/** Runs the UI thread task by task, reading each message loaded into the page, until one on path contains text. */
	private JSONObject await(String path, String text) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
			if (main.isIdle()) {
				// SystemClock.sleep moves the emulated clock so delayed tasks come due. The real
				// sleep gives other threads time.
				SystemClock.sleep(10);
				Thread.sleep(10);
			} else
				main.runOneTask();
			String url = page.getLastLoadedUrl();
			if (url != last) {
				last = url;
				// Each loaded URL holds a call whose first argument is the message array. The text
				// between the first '(' and the last ",'" is parsed as a JSON array.
				JSONArray messages = new JSONArray(url.substring(url.indexOf('(') + 1, url.lastIndexOf(",'")));
				for (int i = 0; i < messages.length(); i++)
					sent.add(messages.getJSONObject(i));
			}
			// All messages so far are searched, so one that arrived during an earlier step also
			// matches.
			for (JSONObject m : sent)
				if (m.optString("path").equals(path) && m.toString().contains(text))
					return m;
		}
		// Gives up after 60 s of real time.
		throw new AssertionError(path + " " + text + " not in " + sent);
	}
}
