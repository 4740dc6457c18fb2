/*
 * Bridges a WebView's JavaScript model to a set of named JsApiService objects. The page calls
 * out() with JSON events. processJson records the bridge location first. On the subclass's ready
 * event it records the version and id and activates every service. On the actions event it routes
 * each action to the service named by its destination. Services push state back through
 * sendJsonUpdate, and sendToBridge posts each batch to the UI thread as a loadUrl call to the
 * bridge's input function.
 */
package com.ey.performance.android.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.utils.Version;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsApiMediator
{
   public static int MESSAGE_CHUNK_SIZE = 1048576 * 1; // 1 MB - In Bytes
   /**
    * Keyed by service name; insertion order sets the order of messages in the _initialize batch.
    */
   protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();
   private String _bridgeLocation = null;
   private Version _apiVersion = null;
   private String _apiId = null;
   private Boolean _canSendPartialInput = null;

   @Inject
   ThreadUtils _threadUtils;

   private WebView _webView = null;

   public JsApiMediator(WebView webView)
   {
      _webView = webView;
      // Injecting in the constructor means _threadUtils is set before any message can be sent.
      MainApplication.getApplication().getApplicationGraph().inject(this);
   }

   /**
    * Called by the page's JavaScript on a WebView background thread, not the UI thread.
    */
   @JavascriptInterface
   public void out(String jsonMessage)
   {
      try
      {
         JSONTokener jsonTokener = new JSONTokener(jsonMessage);
         Object jsonData = jsonTokener.nextValue();

         if(jsonData instanceof JSONArray)
         {
            JSONArray jsonArray = (JSONArray) jsonData;
            int length = jsonArray.length();
            // A JSONException from any element stops the loop, so the remaining elements are
            // skipped and the whole message is logged.
            for(int i = 0; i < length; i++ )
            {
               processJson(jsonArray.getJSONObject(i));
            }

         }
         else if(jsonData instanceof JSONObject)
         {
            processJson((JSONObject) jsonData);
         }
         // There's no "else" because the aforementioned classes should be able to parse a
         // JSONArray or representation of a JSONObject. In any other case, we don't care so much.
      }
      catch(JSONException e)
      {
         DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", jsonMessage);
      }
   }

   public void sendJsonUpdate(JSONObject updateObject, String path)
   {
      try
      {
         // Mutates the caller's object by adding the path, then sends it as a one-element _update
         // batch.
         updateObject.put("path", path);

         JSONArray messagesToSend = new JSONArray();
         messagesToSend.put(updateObject);
         sendToBridge(messagesToSend, "_update");
      }
      catch(JSONException e)
      {
         DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      }
   }

   protected String getJsApiReadyEventType()
   {
      return "";
   }

   protected String getJsApiActionsEventType()
   {
      return "";
   }

   /**
    * Activates each of the services this mediator knows about and sends their initial state to
    * the JS model via the `_initialize` event. Subclasses provide their own services via
    * //_services//.
    */
   private void initializeServices()
   {
      JSONArray messagesToSend = new JSONArray();
      for(JsApiService service : _services.values())
      {
         JSONObject message = service.activate(this);
         // A null from activate, such as a service whose init JSON failed to build, is skipped;
         // the batch is still sent even when it ends up empty.
         if(message != null)
         {
            messagesToSend.put(message);
         }
      }

      sendToBridge(messagesToSend, "_initialize");
   }

   private void processJson(JSONObject jsonObj) throws JSONException
   {
      JSONObject event = jsonObj.getJSONObject("event");
      String eventType = (event).getString("type");
      // This event must come before the ready event, since every later send names _bridgeLocation
      // as the receiver of input().
      if(eventType.equals("BridgeInitialized"))
      {
         String location = event.getString("bridgeLocation");
         _bridgeLocation = location;
      }
      else if(eventType.equals(getJsApiReadyEventType()))
      {
         String versionStr = event.getString("version");
         _apiVersion = Version.fromString(versionStr);
         _apiId = event.getString("id");

         DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(),
               _apiVersion, _apiId);

         // Services register this mediator only inside activate, so they push no updates through
         // it before this point. By then _apiVersion, which canSendPartialInput reads, is set.
         initializeServices();
      }
      else if(eventType.equals(getJsApiActionsEventType()))
      {
         JSONArray actions = event.getJSONArray("actions");
         int length = actions.length();
         for(int i = 0; i < length; i++ )
         {
            JSONObject actionJson = actions.getJSONObject(i);
            JsApiAction action = new JsApiAction(actionJson);
            // An action whose destination names no registered service is dropped without logging.
            if(_services.containsKey(action.getDestination()))
            {
               JsApiService actionTarget = _services.get(action.getDestination());
               actionTarget.processAction(action);
            }
         }
      }
   }

   private boolean canSendPartialInput()
   {
      // Computed once from the first version seen and then cached; for example, version 1.1 gives
      // true and 1.0 gives false.
      if(_canSendPartialInput == null)
      {
         // Partial input is only supported by API versions newer than 1.0
         _canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) > 0;
      }

      return _canSendPartialInput;
   }

   private void sendToBridge(JSONArray updateMessages, final String method)
   {
      final String messageString = updateMessages.toString();
      if(canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE)
      {

      }

      _threadUtils.runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            // WebView calls must run on the UI thread. With location bridge and method _update
            // this loads javascript:bridge.input([...],'_update'), with the JSON array embedded as
            // a literal; Locale.US keeps the formatting independent of the device locale.
            _webView.loadUrl(String.format(Locale.US,"javascript:%s.input(%s,'%s')",
                     _bridgeLocation,messageString,method));
         }
      });
   }

   /**
    * @return the API's Id. 
    * 
    * Initially null until `Ready` has been called on the javascript-side.
    */
   public String getId()
   {
      return _apiId;
   }

}
