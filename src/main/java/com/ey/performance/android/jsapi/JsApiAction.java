/*
 * Parses one bridge message into its action, path and data. The constructor throws JSONException
 * if any of the three keys is missing or data is not an object.
 */
package com.ey.performance.android.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction
{
    private static final Pattern _pathPattern = Pattern.compile("\\.");

    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject actionJson) throws JSONException
    {
        action = actionJson.getString("action");
        path = actionJson.getString("path");
        data = actionJson.getJSONObject("data");
    }

    public String getDestination()
    {
        // Returns the path segment before the first dot, so "folioDataService.x" gives
        // "folioDataService".
        return _pathPattern.split(this.path)[0];
    }
}
