/*
 * Answers configuration queries from JavaScript under the name configurationService. getInitJson
 * reports the application ID, the marketing version and the viewer version once. call handles
 * canOpenURL by asking ExternalIntentHandler whether the given URL can be opened, then sends the
 * yes-or-no answer back tagged with the caller's callbackId.
 */
package com.ey.performance.android.jsapi;

import android.net.Uri;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {

  private DeviceUtils _deviceUtils;
  private ExternalIntentHandler _externalIntentHandler;

  @Inject
  public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
    _deviceUtils = deviceUtils;
    _externalIntentHandler = externalIntentHandler;
  }

  @Override
  public String getName() {
    return "configurationService";
  }

  @Override
  protected JSONObject getInitJson() {
    JSONObject rootJson = null;

    try {
      rootJson = new JSONObject();
      JSONObject updateJson = new JSONObject();

      rootJson.put("path", getName());

      updateJson.put("applicationID", _deviceUtils.getApplicationId());
      updateJson.put("applicationVersion", _deviceUtils.getMarketingVersion());
      updateJson.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());

      rootJson.put("update", updateJson);
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }

    // rootJson is assigned before the first put, so if a later put throws, the object is returned
    // partly filled rather than null.
    return rootJson;
  }

  @Override
  protected void call(JsApiAction action) {
    try {

      String method = action.data.getString("method");

      if (method.equals("canOpenURL")) {
        // getString throws if url or callbackId is absent, so the request ends in the catch below.
        // Values that are present but empty pass this line and are then skipped silently by the
        // check that follows.
        String urlToCheck = action.data.getString("url");
        String callbackId = action.data.getString("callbackId");

        if (!Strings.isNullOrEmpty(urlToCheck) && !Strings.isNullOrEmpty(callbackId)) {
          JSONObject rootJson = new JSONObject();
          JSONObject updateJson = new JSONObject();

          updateJson.put("callbackId", callbackId);
          // The reply holds only an update object, with no path key; for example,
          // {"update":{"callbackId":"7","urlCanBeOpened":false}}. The echoed callbackId ties the
          // answer to its request.
          updateJson.put("urlCanBeOpened", canUrlBeOpened(urlToCheck));

          rootJson.put("update", updateJson);

          sendUpdate(rootJson);
        }

      } else {
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
      }

    } catch (JSONException e) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }

  private boolean canUrlBeOpened(String urlString) {
    boolean canIt = false;

    try {
      Uri url = Uri.parse(urlString);
      canIt = _externalIntentHandler.canHandleUri(url);

    } catch (Exception e) {
      // a URL that cannot be checked counts as not openable
    }

    return canIt;
  }

}
