/*
 * Gives JavaScript device and network facts under the name deviceService. getInitJson reports,
 * once, the device ID, OS release, device name, whether purchasing is available and the current
 * connectivity. onActivate then subscribes to the NetworkUtils network-change signal and pushes an
 * isOnline and networkType update on every dispatch.
 */
package com.ey.performance.android.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.purchasing.PurchasingServiceFactory;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.NetworkType;
import com.ey.performance.android.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService {

  DeviceUtils _deviceUtils;
  NetworkUtils _networkUtils;
  PurchasingServiceFactory _purchasingServiceFactory;
  private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

  @Inject
  DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
    _deviceUtils = deviceUtils;
    _networkUtils = networkUtils;
    _purchasingServiceFactory = purchasingServiceFactory;
  }

  @Override
  public String getName() {
    return "deviceService";
  }

  @Override
  protected JSONObject getInitJson() {
    JSONObject rootJson = null;

    try {
      rootJson = new JSONObject();
      JSONObject updateJson = new JSONObject();

      rootJson.put("path", getName());

      updateJson.put("deviceId", _deviceUtils.getDeviceId());
      updateJson.put("os", "Android " + Build.VERSION.RELEASE);
      updateJson.put("deviceName", _deviceUtils.getDeviceName());
      // True exactly when the factory returns a non-null purchasing service.
      updateJson.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
      updateJson.put("isOnline", _networkUtils.isOnline());
      updateJson.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
      // Reuses the device ID as the visitor ID rather than a separate value.
      updateJson.put("omnitureVisitorId", _deviceUtils.getDeviceId());

      rootJson.put("update", updateJson);
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }

    return rootJson;
  }

  @Override
  public JSONObject onActivate() {
    _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
      @Override
      public void onDispatch(NetworkInfo networkInfo) {
        JSONObject rootJson = new JSONObject();
        JSONObject updateJson = new JSONObject();

        // Online means a non-null NetworkInfo that reports connected; for example, a null argument
        // or a disconnected network gives isOnline false.
        boolean isOnline = !(networkInfo == null || !networkInfo.isConnected());

        try {
          // When offline, the type is forced to UNKNOWN instead of being derived from networkInfo,
          // which may be null.
          updateJson.put("networkType", !isOnline ? NetworkType.UNKNOWN.toString() : NetworkType.getNetworkType(networkInfo).toString());
          updateJson.put("isOnline", isOnline);
          rootJson.put("update", updateJson);
        } catch (JSONException e) {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        // Sent even if a put threw, so the update may be partial; like the other pushed updates,
        // it carries no path key.
        sendUpdate(rootJson);
      }
    };


    // Each onActivate call adds a new handler, and the field keeps only the latest one.
    _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

    return super.onActivate();
  }
}
