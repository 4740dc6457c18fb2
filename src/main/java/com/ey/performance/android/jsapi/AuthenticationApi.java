/*
 * Exposes the user's sign-in state and token to JavaScript under the name authenticationService.
 * getInitJson sends the current state once. onActivate subscribes to the provider's authentication
 * signal and, when the provider is an EntitlementService, to its token signal, pushing a fresh
 * update through sendUpdate on each dispatch. Both paths build their payload with getUpdateJson.
 * call reacts only to displaySignIn, which opens the sign-in screen on the library activity.
 */
package com.ey.performance.android.jsapi;

import android.app.Activity;

import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {

  private AuthenticationProvider _authenticationProvider;
  /**
   * Filled by onActivate. Each call to it creates and registers a new handler and replaces the
   * reference held here.
   */
  private Signal.Handler<Boolean> _authenticationChangedHandler = null;
  private Signal.Handler<String> _tokenChangedHandler = null;

  @Inject
  AuthenticationApi(AuthenticationProvider authenticationProvider) {
    _authenticationProvider = authenticationProvider;
  }

  @Override
  public String getName() {
    return "authenticationService";
  }

  @Override
  public JSONObject onActivate() {
    _authenticationChangedHandler = new Signal.Handler<Boolean>() {

      @Override
      public void onDispatch(Boolean isAuthenticated) {

        try {
          // Passes a null path, so no path key is written and the pushed payload carries only the
          // update object.
          sendUpdate(getUpdateJson(null, isAuthenticated));

        } catch (JSONException e) {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

      }
    };

    _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

    if (_authenticationProvider instanceof EntitlementService) {
      _tokenChangedHandler = new Signal.Handler<String>() {

        @Override
        public void onDispatch(String token) {
          try {
            // Sends only the token, without isUserAuthenticated or userName, because
            // getTokenUpdateJson passes a null flag.
            sendUpdate(getTokenUpdateJson(null));
          } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
          }

        }
      };
      ((EntitlementService)_authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
    }

    return super.onActivate();
  }

  @Override
  protected JSONObject getInitJson() {    
    JSONObject rootJson = null;

    try {
      boolean isAuth = _authenticationProvider.isAuthenticated();
      rootJson = getUpdateJson(getName(), isAuth);


    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }

    return rootJson;
  }
  
  @Override
  protected void call(JsApiAction action) {
    try {
      String method = action.data.getString("method");
      
      if (method.equals("displaySignIn")) {
        // Does nothing if the user is already signed in or if the current activity is not a
        // LibraryActivity; any other method name is ignored without logging.
        if (!_authenticationProvider.isAuthenticated()) {
          final Activity currentActivity = MainApplication.getCurrentActivity();
          if (currentActivity instanceof LibraryActivity) {
            // showAuthentication works on the UI, so it is posted to the activity's UI thread
            // rather than run on the calling thread.
            currentActivity.runOnUiThread(new Runnable() {

              @Override
              public void run() {
                ((LibraryActivity)currentActivity).showAuthentication();
                
              }
              
            });
            
            
          }
          
        }
      }
    } catch (JSONException e) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }   
  }

  private JSONObject getTokenUpdateJson(String path) throws JSONException {
    return getUpdateJson(path, null);
  }

  /**
   * A non-null isAuthenticated adds the flag and userName, while token is always added. Token and
   * user name are read only from an EntitlementService and otherwise fall back to "". For example,
   * (null path, true, user "u1", token null) gives
   * {"update":{"isUserAuthenticated":true,"userName":"u1","token":""}}.
   */
  private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
    String token = null;
    String userName = null;
    JSONObject rootJson = new JSONObject();
    JSONObject updateJson = new JSONObject();

    if (_authenticationProvider instanceof EntitlementService) {
      EntitlementService tempProvider = (EntitlementService)_authenticationProvider;

      token = tempProvider.getToken();
      userName = tempProvider.getUserName();
    }

    rootJson.put("path", path);

    if (isAuthenticated != null) {
      updateJson.put("isUserAuthenticated", isAuthenticated);
      updateJson.put("userName", userName != null ? userName : "");
    }

    updateJson.put("token", token != null ? token : "");

    rootJson.put("update", updateJson);

    return rootJson;
  }

}
