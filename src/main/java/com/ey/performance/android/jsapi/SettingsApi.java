/*
 * Bridge service named "settingsService" that tells the web side whether analytics tracking is
 * enabled and opens the native settings screen on request. getInitJson sends the starting state,
 * and call dispatches actions by their "method" field. onActivate subscribes to the tracker's
 * enabled signal, so each later change is pushed as an "analytics" update.
 */
package com.ey.performance.android.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.settings.SettingsActivity;
import com.ey.performance.android.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService {

	   private TrackerService _trackerService;
	   private Signal.Handler<Boolean> _changeHandler = null;

	   @Inject
	   public SettingsApi(TrackerService trackerService) {
	      _trackerService = trackerService;
	   }

	   @Override
	   public String getName() {
	      return "settingsService";
	   }

	   @Override
	   protected JSONObject getInitJson() {
	      // Builds {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":<tracker
	      // state>,"isSupported":true}}}}; any JSONException makes the result null instead of a
	      // partial object.
	      JSONObject object = null;

	      try {
	         object = new JSONObject();

	         JSONObject updateObject = new JSONObject();

	         object.put("path", getName());

	         JSONObject dataObject = new JSONObject();

	         dataObject.put("isEnabled", _trackerService.getTrackerEnabled());
	         dataObject.put("isSupported", true);
	         
	         updateObject.put("update", dataObject);
	         
	         JSONObject analyticsObject = new JSONObject();
	         analyticsObject.put("analytics", updateObject);

	         object.put("update", analyticsObject);
	      } catch (JSONException e) {
	         DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
	         object = null;
	      }

	      return object;
	   }

	   @Override
	   protected void call(JsApiAction action) {
	      try {
	         // getString throws JSONException when "method" is absent; that lands in the catch
	         // below, which only logs a warning.
	         String method = action.data.getString("method");
	         if (method.equals("displaySettingsDialog")) {
				
				Activity context = MainApplication.getCurrentActivity();
				Intent currentIntent = new Intent(context, SettingsActivity.class);
				// REORDER_TO_FRONT brings an existing SettingsActivity forward instead of stacking
				// a second copy; request code 0 is passed to startActivityForResult.
				currentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivityForResult(currentIntent, 0);
	         } else {

	            DpsLog.w(DpsLogCategory.JS_BRIDGE,
	                  "Warning: the method received from javascript is not supported by native viewer");
	         }
	      } catch (JSONException e) {

	         DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
	      }
	   }

	   @Override
	   public JSONObject onActivate() {

	      // Register handler for tracking/analytics change
	      _changeHandler = new Signal.Handler<Boolean>() {
	         @Override
	         public void onDispatch(Boolean isEnabled) {
	        	 
	            // Each dispatch sends the flatter {"path","update":{"isEnabled"}} shape through
	            // sendUpdate with the "analytics" key, not the nested form that getInitJson uses.
	            JSONObject obj = new JSONObject();
	            JSONObject body = new JSONObject();
	            try {
	               obj.put("path", getName());
	               body.put("isEnabled", isEnabled);
	               obj.put("update", body);
	               sendUpdate(obj, "analytics");
	            } catch (JSONException e) {
	               DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
	            }
	         }
	      };
	      // The handler is registered before delegating, so the subscription is in place by the
	      // time super.onActivate() returns its JSON.
	      _trackerService.getTrackerEnabledSignal().add(_changeHandler);

	      return super.onActivate();
	   }

	}
