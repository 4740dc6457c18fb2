// Stand-in for Adobe's ADMS measurement library (only the members CustomAppMeasurement calls). Sends nothing: it keeps
// the values it is given, logs each track call and keeps the values of the last one in public fields.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {
	private static ADMS_Measurement _instance;

	public String products, appState, events, visitorID, charSet, currencyCode, reportSuiteIDs, trackingServer;
	public boolean offlineTrackingEnabled;
	public Activity activity;
	public final Map<Integer, String> evars = new HashMap<Integer, String>(), props = new HashMap<Integer, String>();
	/** Events and products of the last track or trackLink call, its link name (null for track) and the call count. */
	public String lastEvents, lastProducts, lastLinkName;
	public int trackCount;
	/** The page name (app state) and events of each track or trackLink call, in order. */
	public final List<String> tracked = new ArrayList<String>();

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (_instance == null) {
			_instance = new ADMS_Measurement();
		}
		return _instance;
	}

	public void startActivity(Activity activity) { this.activity = activity; }
	public void stopActivity() { activity = null; }
	public void setProducts(String products) { this.products = products; }
	public void setAppState(String appState) { this.appState = appState; }
	public void setEvents(String events) { this.events = events; }
	public void setVisitorID(String visitorID) { this.visitorID = visitorID; }
	public void setCharSet(String charSet) { this.charSet = charSet; }
	public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }
	public void setEvar(int number, String value) { evars.put(number, value); }
	public void setProp(int number, String value) { props.put(number, value); }
	public void setOfflineTrackingEnabled(boolean enabled) { offlineTrackingEnabled = enabled; }

	public void configureMeasurement(String reportSuiteIDs, String trackingServer) {
		this.reportSuiteIDs = reportSuiteIDs;
		this.trackingServer = trackingServer;
	}

	public synchronized void track() {
		record(null);
	}

	public synchronized void trackLink(String url, String name, String siteSection, Hashtable<String, Object> contextData,
			Hashtable<String, Object> contextDataVariables) {
		record(siteSection);
	}

	private void record(String linkName) {
		lastEvents = events;
		lastProducts = products;
		lastLinkName = linkName;
		trackCount++;
		tracked.add(appState + " " + events);
		Log.i("ADMS_Measurement", "track " + appState + " events=" + events + " products=" + products + " link=" + linkName);
	}
}
