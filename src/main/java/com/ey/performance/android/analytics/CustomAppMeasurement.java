/*
 * Thin wrapper over the ADMS_Measurement that sharedInstance returns for the given context. Each
 * method forwards its arguments unchanged to the matching tracker call and adds no state or checks
 * of its own.
 */
package com.ey.performance.android.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

/**
 * wrapper class for Adobe's ADMS Measurement
 */
public class CustomAppMeasurement {
	
	/**
	 * Fixed at construction; every call goes to this one instance.
	 */
	final private ADMS_Measurement _tracker;
	
	public CustomAppMeasurement(Context applicationContext) {
		_tracker = ADMS_Measurement.sharedInstance(applicationContext);
	}
	
	public void startActivity(Activity leActivity) {
		_tracker.startActivity(leActivity);
	}

	public void stopActivity() {
		_tracker.stopActivity();
	}

	public void setProducts(String products) {
		_tracker.setProducts(products);
	}

	public void setAppState(String appState) {
		_tracker.setAppState(appState);
	}

	public void setEvents(String events) {
		_tracker.setEvents(events);
	}

	/**
	 * number selects which eVar slot receives the value; it is passed through without any range
	 * check.
	 */
	public void setEvar(int number, String eVar) {
		_tracker.setEvar(number, eVar);
	}

	public void setProp(int number, String prop) {
		_tracker.setProp(number, prop);		
	}
	
	public void setVisitorId(String visitorId) {
		_tracker.setVisitorID(visitorId);
	}

	public void configureMeasurement(String param1, String param2) {
		_tracker.configureMeasurement(param1,  param2);
	}

	public void setCharSet(String charset) {
		_tracker.setCharSet(charset);
	}

	public void setCurrencyCode(String currencyCode) {
		_tracker.setCurrencyCode(currencyCode);
	}

	public void setOfflineTrackingEnabled(boolean trackingEnabled) {
		_tracker.setOfflineTrackingEnabled(trackingEnabled);
	}

	public void track() {
		_tracker.track();
	}

	/**
	 * Forwards both context-data tables to the tracker's trackLink exactly as given.
	 */
	public void trackLink(String url, String name, String siteSection, Hashtable<String, Object> localContextData, Hashtable<String, Object> localContextDataVariables) {
		_tracker.trackLink(url, name, siteSection, localContextData, localContextDataVariables);
	}

}
