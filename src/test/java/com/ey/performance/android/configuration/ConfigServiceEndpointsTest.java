/*
 * Puts a configuration-service origin into the app's live settings map. It checks that five other
 * endpoint keys then resolve to that origin. After a pause and resume, the content-free server
 * must receive a client event whose code reports the failed issue list.
 */
package com.ey.performance.android.configuration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ey.performance.android.support.Launcher;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fulfilment.FulfilmentServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigServiceEndpointsTest {
	@SuppressWarnings("unchecked")
	@Test
	public void configServiceEndpointsMergedIntoSettingsAndUsed() throws Exception {
		// A server without content: its issue list fails, so the app logs the failure.
		FulfilmentServer config = new FulfilmentServer(new File("target/no-content"), 0);
		config.start();
		try {
			ActivityController<? extends Activity> library = Launcher.launch();
			Launcher.awaitLibrary(library.get());
			// The settings service and its map are private, so reflection reaches them. Adding one
			// key to the live map is enough for all five endpoint keys checked below to return the
			// origin.
			Field f = library.get().getClass().getDeclaredField("_settingsService");
			f.setAccessible(true);
			SettingsService settings = (SettingsService) f.get(library.get());
			// The integrator's settings name the configuration service.
			f = SettingsService.class.getDeclaredField("_settings");
			f.setAccessible(true);
			String origin = "http://localhost:" + config.getPort();
			((Map<String, Object>) f.get(settings)).put("Endpoints/ConfigurationServiceOrigin", origin);
			for (String key : new String[] { "FulfillmentEdge", "FulfillmentOrigin", "EntitlementOrigin", "LoggingService", "DirectEntitlement" })
				assertEquals(origin, settings.getString("Endpoints/" + key));
			// Pausing and resuming the library makes it run its resume-time work against the
			// endpoints now in effect.
			library.pause().resume();
			// Polls up to 100 rounds, each with 100 ms of UI time and a 100 ms sleep, until the
			// server has recorded an event. Only the first event's code is checked.
			for (int i = 0; i < 100 && config.getClientEvents().isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			assertEquals("ViewerIssueListError", config.getClientEvents().get(0).get("code"));
		} finally {
			config.stop();
		}
	}
}
