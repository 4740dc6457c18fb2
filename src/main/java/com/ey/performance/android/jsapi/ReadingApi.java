/*
 * Publishes the folio currently being read to the JavaScript model under
 * readingService.currentFolio. Activation creates the change handler, hooks signals on the current
 * folio and subscribes to the view model's current-folio change signal. Each change moves the
 * folio signals from the old folio to the new one and resends the whole current-folio message.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.signal.ChangeSignalMessage;
import com.ey.performance.android.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService
{
   private FolioViewModel _folioViewModel;
   private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

   @Inject
   public ReadingApi(FolioViewModel folioViewModel)
   {
      super();
      _folioViewModel = folioViewModel;
   }

   @Override
   public String getName()
   {
      return "readingService";
   }

   @Override
   protected JSONObject getInitJson()
   {
      JSONObject folioUpdateObj = null;
      try
      {
         Folio currentFolio = getCurrentFolio();
         // Produces {path: readingService, update: {currentFolio: ...}}. On a JSONException it
         // returns null, and the mediator leaves this service out of _initialize.
         folioUpdateObj = getFolioUpdateJson(currentFolio);
      }
      catch(JSONException e)
      {
         DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
         folioUpdateObj = null;
      }
      return folioUpdateObj;
   }

   @Override
   public JSONObject onActivate()
   {
      // Creates the handler before it is subscribed below.
      init();
      Folio currentFolio = getCurrentFolio();
      addFolioSignals(currentFolio);
      _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
      return super.onActivate();
   }

   /**
    * Sends a folio update to the Bridge under the CurrentFolio sub-path.
    */
   @Override
   protected void sendFolioUpdate(JSONObject jsonUpdate, Folio folio) throws JSONException
   {
      JSONObject message = new JSONObject();
      message.put("update", jsonUpdate);
      // The folio argument is unused because the path always becomes readingService.currentFolio.
      sendUpdate(message,"currentFolio");
   }

   @Override
   protected void init()
   {
      super.init();

      _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>()
      {
         @Override
         public void onDispatch(ChangeSignalMessage<Folio> message)
         {
            onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
         }
      };
   }


   private Folio getCurrentFolio()
   {
      return _folioViewModel.getCurrentFolio();
   }

   private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio)
   {
      removeFolioSignals(oldFolio);
      // Switching to no folio unhooks the old one and sends nothing.
      if(newFolio != null)
      {
         addFolioSignals(newFolio);

         try
         {
            // With no fragment the path is readingService, the same value as the path already in
            // the message, which sendJsonUpdate overwrites.
            sendUpdate(getFolioUpdateJson(newFolio));
         }
         catch(JSONException e)
         {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
         }
      }
   }

   private JSONObject getFolioUpdateJson(Folio folio) throws JSONException
   {
      JSONObject initObj = new JSONObject();
      initObj.put("path", getName());
      JSONObject updateObj = new JSONObject();
      JSONObject currentFolio = getFolioJson(folio);
      updateObj.put("currentFolio", currentFolio);
      initObj.put("update", updateObj);
      return initObj;
   }
}
