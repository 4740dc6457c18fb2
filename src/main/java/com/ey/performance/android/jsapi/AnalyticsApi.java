/*
 * Handles analytics requests from JavaScript under the name analyticsService. call reads the
 * method name and the event.variables object from the action data. It then forwards a purchase
 * start, a purchase completion or one of ten custom events to the injected TrackerService.
 * getCustomEventType turns the event name into a TrackEventType for the custom case. getInitJson
 * only announces the service path and carries no update data.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.analytics.PurchaseType;
import com.ey.performance.android.analytics.TrackEventType;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {

  @Inject
  AnalyticsApi(TrackerService trackerService) {
    _trackerService = trackerService;
  }

  /**
   * Set once by the injected constructor and used by every tracking branch in call.
   */
  TrackerService _trackerService;

  @Override
  public String getName() {
    return "analyticsService";
  }

  /**
   * Returns {"path":"analyticsService"} with no update section, or null if building the JSON
   * throws.
   */
  @Override
  protected JSONObject getInitJson() {
    JSONObject rootJson = null;

    try {
      rootJson = new JSONObject();

      rootJson.put("path", getName());
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }

    return rootJson;
  }

  @Override
  protected void call(JsApiAction action) {
    try {
      // getString and getJSONObject throw JSONException when method, event or event.variables is
      // missing or of the wrong type, so such a request ends in the catch below and nothing is
      // tracked.
      String method = action.data.getString("method");
      JSONObject event = action.data.getJSONObject("event");
      JSONObject eventVariables = event.getJSONObject("variables");

      if (method.equals("trackPurchaseStart")) {

        // Arguments are positional. optString yields "" for any absent variable, and for a start
        // the fourth, sixth, seventh and eighth slots are fixed as "", "", null and null, while
        // the rest come straight from the variables.
        _trackerService.trackFolioPurchaseExtra(
                TrackEventType.FOLIO_PURCHASE_START,
                PurchaseType.fromString(eventVariables.optString("entitlementCategory")),
                eventVariables.optString("productId"),
                "",
                eventVariables.optString("folioManifestId"),
                "",
                null,
                null,
                eventVariables.optString("screenId"),
                eventVariables.optString("stackId"),
                eventVariables.optString("stackTitle"),
                eventVariables.optString("customVariable1"),
                eventVariables.optString("customVariable2"),
                eventVariables.optString("customVariable3"),
                eventVariables.optString("customVariable4"),
                eventVariables.optString("customVariable5"),
                eventVariables.optString("customVariable6"),
                eventVariables.optString("customVariable7"),
                eventVariables.optString("customVariable8"),
                eventVariables.optString("customVariable9"),
                eventVariables.optString("customVariable10")
        );
      } else if (method.equals("trackPurchaseComplete")) {

        // Differs from the start branch only in the event type and in passing purchasePrice in the
        // sixth slot. For example, variables {"productId":"p1","purchasePrice":"1.99"} track
        // FOLIO_PURCHASE_COMPLETE with "p1" and "1.99" and "" for every other variable.
        _trackerService.trackFolioPurchaseExtra(
                TrackEventType.FOLIO_PURCHASE_COMPLETE,
                PurchaseType.fromString(eventVariables.optString("entitlementCategory")),
                eventVariables.optString("productId"),
                "",
                eventVariables.optString("folioManifestId"),
                eventVariables.optString("purchasePrice"),
                null,
                null,
                eventVariables.optString("screenId"),
                eventVariables.optString("stackId"),
                eventVariables.optString("stackTitle"),
                eventVariables.optString("customVariable1"),
                eventVariables.optString("customVariable2"),
                eventVariables.optString("customVariable3"),
                eventVariables.optString("customVariable4"),
                eventVariables.optString("customVariable5"),
                eventVariables.optString("customVariable6"),
                eventVariables.optString("customVariable7"),
                eventVariables.optString("customVariable8"),
                eventVariables.optString("customVariable9"),
                eventVariables.optString("customVariable10")
        );
      } else if (method.equals("trackCustomEvent")) {
        // The custom event name sits on the event object itself, not inside variables; optString
        // returns "" when it is absent, which maps to no type.
        TrackEventType eventType = getCustomEventType(event.optString("analyticsEvent"));
        // Unrecognised event names are dropped here without a warning, unlike an unknown method.
        if (eventType != null) {
          _trackerService.trackCustom(
                  eventType,
                  eventVariables.optString("productId"),
                  eventVariables.optString("folioManifestId"),
                  eventVariables.optString("purchasePrice"),
                  eventVariables.optString("screenId"),
                  eventVariables.optString("stackId"),
                  eventVariables.optString("stackTitle"),
                  eventVariables.optString("customVariable1"),
                  eventVariables.optString("customVariable2"),
                  eventVariables.optString("customVariable3"),
                  eventVariables.optString("customVariable4"),
                  eventVariables.optString("customVariable5"),
                  eventVariables.optString("customVariable6"),
                  eventVariables.optString("customVariable7"),
                  eventVariables.optString("customVariable8"),
                  eventVariables.optString("customVariable9"),
                  eventVariables.optString("customVariable10")
          );
        }
      } else {

        // Reached for any method other than the three handled above; the request is only logged.
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");

      }

    } catch (JSONException e) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }

  /**
   * Maps exactly "customEvent1" through "customEvent10" to CUSTOM_EVENT1 through CUSTOM_EVENT10,
   * and matching is case-sensitive. Null or any other string returns null; for example,
   * "customEvent11" and "CustomEvent1" both give null.
   */
  private TrackEventType getCustomEventType(String eventString) {
    TrackEventType eventTYpe = null;

    if (eventString != null) {
      if (eventString.equals("customEvent1")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT1;
      } else if (eventString.equals("customEvent2")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT2;
      } else if (eventString.equals("customEvent3")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT3;
      } else if (eventString.equals("customEvent4")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT4;
      } else if (eventString.equals("customEvent5")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT5;
      } else if (eventString.equals("customEvent6")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT6;
      } else if (eventString.equals("customEvent7")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT7;
      } else if (eventString.equals("customEvent8")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT8;
      } else if (eventString.equals("customEvent9")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT9;
      } else if (eventString.equals("customEvent10")) {
        eventTYpe = TrackEventType.CUSTOM_EVENT10;
      }
    }

    return eventTYpe;
  }
}
