package com.ey.performance.android.jsapi;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class JsApiService
{
   protected boolean _active = false;
   // Use a set to ensure each mediator is only added once. Held weakly, so a mediator goes with its
   // web view; iterate over a copy.
   protected Set<JsApiMediator> _mediators = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<JsApiMediator, Boolean>()));

   public JSONObject onActivate()
   {
      return getInitJson();
   }

   protected abstract JSONObject getInitJson();

   public JSONObject activate(JsApiMediator mediator)
   {
      JSONObject resp = null;
      _mediators.add(mediator);
      if(!_active)
      {
         _active = true;
         resp = onActivate();
      }
      else
      {
         resp = getInitJson();
      }
      return resp;
   }

   /**
    * Maps the specified action called by the JS bridge to a corresponding action on this API service.
    */
   public void processAction(JsApiAction action)
   {
      // Dispatch JS Action to delegate service methods
      if(action.action.equals("add"))
      {
         add(action);
      }
      else if(action.action.equals("call"))
      {
         call(action);
      }
      else
      {
         DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
      }
   }

   protected void add(JsApiAction action)
   {

   }

   protected void call(JsApiAction action)
   {
   }

   protected void sendUpdate(JSONObject update)
   {
      sendUpdate(update, null);
   }

   protected void sendUpdate(JSONObject update, String updateFragment)
   {
      if(_active)
      {
         String path = getName();
         if(!Strings.isNullOrEmpty(updateFragment))
         {
            path += "." + updateFragment;
         }

         for(JsApiMediator apiSession : new ArrayList<JsApiMediator>(_mediators))
         {
            apiSession.sendJsonUpdate(update, path);
         }
      }
   }

   // Only need to provide the base name for the API service,
   // i.e., "readingService".
   public abstract String getName();


}
