/*
 * Publishes the library's folio collection to the JavaScript model under the libraryService path.
 * On first activation it creates signal handlers, subscribes them to the model's folio add and
 * remove signals and hooks signals on each existing folio. The init JSON then carries every folio.
 * Later additions and removals are sent as add and remove lists under folioMap, and changes to a
 * single folio go under folioMap['id'].
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is one instance per object graph, shared by every mediator that injects it, so only the
 * first activation subscribes the handlers.
 */
@Singleton
public class LibraryApi extends FolioApiService
{

   private LibraryModel _libraryModel = null;
   private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
   private Signal.Handler<List<Folio>> _folioAddedHandler = null;

   @Inject
   LibraryApi(LibraryModel libraryModel)
   {
      _libraryModel = libraryModel;
   }

   @Override
   public String getName()
   {
      return "libraryService";
   }

   @Override
   public JSONObject onActivate()
   {
      JSONObject response = null;
      // The handlers must exist before they are added to the signals below.
      init();
      SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
      if(folioMap != null)
      {
         folioMap.getAddSignal().add(_folioAddedHandler);
         folioMap.getRemoveSignal().add(_folioRemovedHandler);

         //load each folio and assign signals
         for(Folio folio: folioMap.values())
         {
            addFolioSignals(folio);
         }
      }
      response = super.onActivate();
      return response;
   }

   @Override
   protected JSONObject getInitJson()
   {
      JSONObject libraryInitJson = null;
      try
      {
         libraryInitJson = new JSONObject();
         libraryInitJson.put("path", getName());
         JSONObject update = new JSONObject();
         JSONArray folios = new JSONArray();
         SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
         // Iterating a clone keeps folios added or removed during the build from disturbing the
         // loop. With no map the list is empty: {path: libraryService, update: {folioMap: []}}.
         Map<String, Folio> folioMap = libraryFolios != null ? libraryFolios.clone() : null;

         if(folioMap != null)
         {
            for(Folio folio: folioMap.values())
            {
               folios.put(getFolioJson(folio));
            }
         }
         update.put("folioMap", folios);
         libraryInitJson.put("update", update);
      }
      catch(JSONException e)
      {
         // The mediator skips a null result when it builds the initialize batch.
         libraryInitJson = null;
         DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      }
      return libraryInitJson;
   }

   @Override
   protected void init()
   {
      super.init();
      _folioAddedHandler = new Signal.Handler<List<Folio>>()
      {
         @Override
         public void onDispatch(List<Folio> message)
         {
            onFolioAdded(message);
         }
      };
      _folioRemovedHandler = new Signal.Handler<List<Folio>>()
      {
         @Override
         public void onDispatch(List<Folio> message)
         {
            onFolioRemoved(message);
         }
      };
   }

   /**
    * Sends a folio update to the Bridge under the folio's FolioMap sub-path.
    */
   @Override
   protected void sendFolioUpdate(JSONObject jsonUpdate, Folio folio) throws JSONException
   {
      JSONObject message = new JSONObject();
      message.put("update", jsonUpdate);
      // sendUpdate prefixes the service name, so a folio with id abc gets the path
      // libraryService.folioMap['abc'].
      sendUpdate(message, "folioMap['"+folio.getId()+"']");
   }

   private void sendFolioMapUpdate(JSONObject message) throws JSONException
   {
      sendUpdate(message,"folioMap");
   }

   private void onFolioAdded(List<Folio> folios)
   {
      try
      {
         JSONObject messageObj = new JSONObject();
         JSONArray addedFolios = new JSONArray();

         for(Folio folio: folios)
         {
            // Hooked the same way onActivate hooks the existing folios.
            addFolioSignals(folio);
            addedFolios.put(getFolioJson(folio));
         }
         messageObj.put("add", addedFolios);

         // Sent as {add: [...]} to the path libraryService.folioMap. A JSONException while
         // building stops the whole message, though folios earlier in the list already have their
         // signals hooked.
         sendFolioMapUpdate(messageObj);
      }
      catch(JSONException e)
      {
         DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      }
   }

   private void onFolioRemoved(List<Folio> folios)
   {
      try
      {
         JSONObject messageObj = new JSONObject();
         JSONArray removedFolios = new JSONArray();

         for(Folio folio: folios)
         {
            removeFolioSignals(folio);
            // Removals send only ids, as {remove: [id, ...]}.
            removedFolios.put(folio.getId());
         }
         messageObj.put("remove", removedFolios);

         sendFolioMapUpdate(messageObj);
      }
      catch(JSONException e)
      {
         DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      }
   }




}
