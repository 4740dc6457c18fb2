/*
 * Bridges native library operations to a JavaScript object named "transactionManager". JS requests
 * arrive through add, which builds an operation from a type string and an id, and through call,
 * which starts, pauses, resumes, cancels or suspends an operation found by the id parsed from the
 * path. Every operation that is created, or found running when the init JSON is built, goes into
 * _allOperations and gets signal handlers. Those handlers are created in init and turn state
 * changes, download progress and removal into JSON updates under "_allTransactions['id']". On
 * removal the handlers drop the operation from the map and send a remove message, so init must run
 * before any operation is registered.
 */
package com.ey.performance.android.jsapi;

import android.app.Activity;

import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.auth.AuthenticationProvider;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.exceptions.EntitlementException;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.BaseFolioDownload;
import com.ey.performance.android.library.operation.FolioArchive;
import com.ey.performance.android.library.operation.FolioDownload;
import com.ey.performance.android.library.operation.FolioDownloadProgress;
import com.ey.performance.android.library.operation.FolioPurchase;
import com.ey.performance.android.library.operation.FolioUpdate;
import com.ey.performance.android.library.operation.GetFolioInfo;
import com.ey.performance.android.library.operation.LibraryUpdate;
import com.ey.performance.android.library.operation.LoadPreview;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationFactory;
import com.ey.performance.android.library.operation.OperationManager;
import com.ey.performance.android.library.operation.OperationOwner;
import com.ey.performance.android.library.operation.OperationState;
import com.ey.performance.android.library.operation.ViewFolio;
import com.ey.performance.android.library.operation.exceptions.DistributionException;
import com.ey.performance.android.library.operation.exceptions.FolioDownloadException;
import com.ey.performance.android.library.operation.exceptions.ManifestRetrievalFailedException;
import com.ey.performance.android.library.operation.exceptions.MetadataRetrievalFailedException;
import com.ey.performance.android.library.operation.exceptions.NetworkUnavailableException;
import com.ey.performance.android.library.operation.exceptions.OperationException;
import com.ey.performance.android.library.operation.exceptions.PartDownloadException;
import com.ey.performance.android.library.operation.exceptions.PurchasingException;
import com.ey.performance.android.library.operation.exceptions.SectionDownloadException;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance serves every mediator, so _allOperations and the handler objects are common
 * to all JS pages attached through the inherited _mediators list.
 */
@Singleton
public class TransactionApi extends JsApiService
{
	@Inject OperationFactory _libraryOperationFactory;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;
	@Inject OperationManager _operationManager;
	
	@Inject
	public TransactionApi(){}

	@Inject BackgroundExecutor _executor;
	
	/**
	 * Each handler is created once per init and the same object is added to every operation, which
	 * lets onOperationRemove detach it by reference.
	 */
	private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
	private Signal.Handler<Operation<Void>> _operationRemovedHandler;
	
	// Unique id to pause, resume etc.
	protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();
	
	
	/**
	 * The same name prefixes the path that call strips off and the target passed to mediators in
	 * sendTransactionAdd, so changing it means changing opIdPath in call too.
	 */
	@Override
	public String getName()
	{
		return "transactionManager";
	}

	@Override
	public JSONObject onActivate()
	{
		// Handlers are rebuilt on every activation, before the superclass runs its own activation.
		init();
		return super.onActivate();
	}
	
	private void init()
	{
		_operationRemovedHandler = new Signal.Handler<Operation<Void>>()
		{
			@Override
			public void onDispatch(Operation<Void> operation)
			{
				onOperationRemove(operation);
			}
		};
		
		_operationStateChangeHandler = new Signal.Handler<Operation<Void>>()
		{

			@Override
			public void onDispatch(Operation<Void> operation)
			{
				onOperationStateChange(operation);
			}
			
		};	

		// Downloads finish through the same onOperationRemove path as other operations; only the
		// handler types differ.
		_downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{

			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation)
			{
				onOperationRemove(operation);
			}
			
		};
	
		_downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{

			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation)
			{
				onOperationStateChange(operation);
			}
			
		};	
		
		_downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			// This counter belongs to the one handler object that is added to every download, so
			// it holds the last value sent across all of them, not per operation.
			private int _lastProgress = -1;
			
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation)
			{
				try
				{
					FolioDownloadProgress fdp = operation.getProgress();
					
					// progress in tenths of a percent, used to throttle updates
					int progress = (int)(1000.0 * fdp.getBytesDownloaded() / fdp.getTotalBytes());
					
					// Example: 512 of 2048 bytes gives 250, and an update goes out only when that
					// tenths-of-a-percent value changes. With zero total bytes the double ratio is
					// not finite, and JSONObject.put rejects it with a JSONException that is
					// logged below.
					if (progress != _lastProgress)
					{
						_lastProgress = progress;
						
						JSONObject updateJsonObj = new JSONObject();
						updateJsonObj.put("step", getDownloadStep(operation));
						updateJsonObj.put("progress", normalizeProgress(fdp));
						sendTransactionUpdate(updateJsonObj, operation);	
					}
				}
				catch (JSONException e)
				{
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}			
		};		
	}
	
	/**
	 * Builds {"path":"transactionManager","update":{"_allTransactions":[...]}} from the operation
	 * manager's current operations, copying the values into a list before iterating. It also
	 * registers handlers for each listed operation, so that operations started elsewhere report to
	 * JS. On any JSONException it returns null instead of a partial object.
	 */
	@Override
	protected JSONObject getInitJson()
	{
		JSONObject init = null;
		
		try
		{
			init = new JSONObject();
			init.put( "path",  getName() );
			
			JSONObject updates = new JSONObject();
			{
				JSONArray allTransactions = new JSONArray();
				// add all transactions
				List<Operation> ops = new ArrayList<Operation>(_operationManager.getCurrentOperations().values());

				for (Operation op : ops)
				{
					OperationOwner owner = op.getOwner();
					
					// Operations with no owner, or an owner that is not a Folio, are neither
					// listed nor registered.
					if (owner != null)
					{
						if (owner instanceof Folio)
						{
							Folio folio = (Folio)owner;
							
							JSONObject transactionObj = getOperationPropsJSON(op);
							transactionObj.put("id", op.getId());
							transactionObj.put("folio", folio.getId());
							// Operation classes missing from getOperationType are sent with an
							// empty type.
							transactionObj.put("type", getOperationType(op));
							allTransactions.put(transactionObj);
							
							registerSignalHandler(op.getId(), op);
						}
					}
				}
					
				updates.put("_allTransactions", allTransactions);				
			}
			
			init.put("update", updates);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			init = null;
		}
		
		return init;
	}
	
	/*
	 * add happens every time we try to create a new transaction.
	 */ 
	@Override
	protected void add(JsApiAction action)
	{	
		// getString throws when "type" or "id" is absent; that JSONException is only logged, so no
		// remove signal is sent for it. optString returns an empty string for a missing "folio",
		// which leaves folio null and makes every folio-based branch decline.
		try
		{
			Operation<?> operation = null;
			
			String type = action.data.getString("type");
			String id = action.data.getString("id");
			
			String folioId = action.data.optString("folio");
			
			JSONObject transAddJsonObj = action.data;

			// create, run and add the operation to the queue
			Folio folio = null;
			if (Strings.isNullOrEmpty(folioId) == false)
			{
				folio = _libraryModel.getFolios().get(folioId);
			}
			
			// Each branch leaves operation null when its guard fails, and a null operation falls
			// through to the remove signal below.
			if (type.equals("LibraryUpdateTransaction"))
			{
				// can't have two active state changing operations at the same time
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					operation = _libraryOperationFactory.createUpdate(id, _libraryModel);	
				}
			}
			else if (type.equals("PreviewImageTransaction"))
			{
				if (folio != null)
				{
					// Missing keys default to false and 0, so a request without "isPortrait" asks
					// for a landscape preview with width and height 0.
					boolean isPortrait = action.data.optBoolean("isPortrait");
					int width = action.data.optInt("width");
					int height = action.data.optInt("height");
					
					operation = _libraryOperationFactory.createLoadPreview(id, folio, isPortrait == true ? Orientation.PORTRAIT : Orientation.LANDSCAPE, width, height);
				}
			}
			else if (type.equals("DownloadTransaction"))
			{
				if (folio != null && folio.isNewStateChangingOperationAllowed() == true)
				{
					operation = _libraryOperationFactory.createFolioDownload(id, folio);
				}
			}
			else if (type.equals("ViewTransaction"))
			{
				if (folio != null)
				{
					operation = _libraryOperationFactory.createViewFolio(id, folio);
				}
			}
			else if (type.equals("UpdateTransaction"))
			{
				if (folio != null && folio.isNewStateChangingOperationAllowed() == true)
				{
					operation = _libraryOperationFactory.createFolioUpdate(id, folio);
				}
			}
			else if (type.equals("ArchiveTransaction"))
			{
				if (folio != null && folio.isNewStateChangingOperationAllowed() == true)
				{
					operation = _libraryOperationFactory.createFolioArchive(id, folio);
				}
			}
			else if (type.equals("PurchaseTransaction"))
			{
				if (folio != null && folio.isNewStateChangingOperationAllowed() == true)
				{
					// A purchase needs the current activity to be a LibraryActivity; with any
					// other activity the request is rejected through the remove signal.
					Activity currentActivity = MainApplication.getCurrentActivity();
					if (currentActivity instanceof LibraryActivity)
					{
						operation = _libraryOperationFactory.createFolioPurchase(id, folio, (LibraryActivity)currentActivity);
					}
				}
			}
			else if (type.equals("UserSigninTransaction"))
			{
				// constraint, can't sign in when there is an active state changing operation
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					String username = action.data.optString("username");
					String password = action.data.optString("password");
					// The "token" field is passed as the client id; missing fields become empty
					// strings.
					String clientId = action.data.optString("token");
				 	
					operation = _libraryOperationFactory.createSignIn(id, username, password, clientId);
				}
			}
			else if (type.equals("UserSignoutTransaction"))
			{
				// constraint, can't sign out when there is an active state changing operation
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					operation = _libraryOperationFactory.createSignOut(id);
				}
			}			
			else if (type.equals("FolioInfoTransaction"))
			{
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					String folioNameFragment = action.data.optString("productId");
					operation = _libraryOperationFactory.createGetFolioInfo(id, folioNameFragment, _libraryModel);
				}
			}
			else
			{
				// An unrecognised type also reaches the remove signal, since operation stays null.
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
			}
			
			if (operation != null)
			{
				// The operation is registered before its properties are sent, so its map entry and
				// handlers exist before JS learns of it. It is not started here; JS must send a
				// "start" call for it.
				registerOperation(id, operation, transAddJsonObj);	
				sendOperationProperties(operation);
			}
			else
			{
				// need to send remove signal so that JS side can clean up start request 
				sendRemoveSignal(id);
			}
		}
		catch (JSONException e)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
		}
	}
	
	@Override
	protected void call(JsApiAction action) 
	{	
		try 
		{
			// The path is expected to look like "transactionManager._allTransactions['m2-7']",
			// giving opId "m2-7". Only the lengths of the prefix and the "']" suffix are cut off;
			// their text is not checked.
			String opIdPath = "transactionManager._allTransactions['";
			String opId = action.path.substring(opIdPath.length(), action.path.length() - "']".length());
			
			Operation<?> operation = _allOperations.get(opId);

			String method = action.data.getString("method");

			// An id that is no longer in the map, for example because the operation already
			// completed, only logs a warning. A method name matching none of the branches does
			// nothing.
			if (operation != null && method != null)
			{		
				if (method.equals("start"))
				{
					try
					{
						// Starting runs the operation on the injected background executor; a
						// second start is logged and otherwise ignored.
						operation.start(_executor);
					}
					catch (Operation.DoubleStartException e)
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
					}
				}
				else if (method.equals("pause"))
				{
					// A false result is only logged; JS learns the real outcome through the
					// state-change signal.
					boolean isPaused = operation.pause();
					if (!isPaused)
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", opId);
					}
				}
				else if (method.equals("resume"))
				{
					boolean isResumed = operation.resume();
					if (!isResumed)
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", opId);
					}
				}
				else if (method.equals("cancel"))
				{
					boolean isCancelled = operation.cancel(); 
					if (!isCancelled)
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", opId);
					}
				}
				else if (method.equals("suspend")) 
				{
					boolean isSuspended = operation.suspend();					
					if (!isSuspended)
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", opId);
					}
				}
			} 
			else
			{			
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
			}
		}
		catch (JSONException e)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	/**
	 * This method registers each signal handler to the native operation that will be added to the JS. 
	 */
	protected void registerSignalHandler(String opId, Operation<?> operation)
	{
		//associate the operation with its id for future mapping from js transactions
		_allOperations.put(opId, operation);
		
		// Downloads get the progress handler as well as removal and state handlers; other
		// operations get only the last two. A new operation with an existing id replaces the
		// earlier map entry.
		if(operation instanceof BaseFolioDownload) 
		{
			BaseFolioDownload downloadOperationErr = (BaseFolioDownload) operation;
			
			downloadOperationErr.getRemovedSignal().add(_downloadCompleteHandler);
			downloadOperationErr.getStateChangeSignal().add(_downloadStateChangeHandler);
			downloadOperationErr.getProgressSignal().add(_downloadProgressHandler);
		}
		else
		{
			// Raw casts are needed because these handlers are typed for Operation<Void> while the
			// operation here is Operation<?>.
			operation.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);
			operation.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);	
		}
	}
	
	/**
	 * From add, transAddJsonObj is always the request's data, so it is echoed to the other
	 * mediators; passing null only registers the operation.
	 */
	protected void registerOperation(String opId, Operation<?> operation, JSONObject transAddJsonObj) throws JSONException
	{
		registerSignalHandler(opId, operation);

		// send JS operation properties so they can create js transaction object
		if (transAddJsonObj != null)
		{
			sendTransactionAdd(transAddJsonObj);
		}
	}
	
	/**
	 * This will update the JS operation with properties that are required prior to completion.
	 * @param operation
	 */	
	private void sendOperationProperties(Operation<?> operation)
	{
		try
		{
			// Sends the capability flags and the current state as soon as the operation exists,
			// before any state change fires.
			JSONObject updateJsonObj = getOperationPropsJSON(operation);
			// send transaction update
			sendTransactionUpdate(updateJsonObj, operation);		
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	/**
	 * A null operation yields an empty object. A JSONException here is logged and the partly
	 * filled object is still returned.
	 */
	private JSONObject getOperationPropsJSON(Operation<?> operation)
	{
		JSONObject jsonObj = new JSONObject();
		
		if (operation != null)
		{
			try 
			{
				// operation state properties
				jsonObj.put("isCancelable", operation.isCancelable());
				jsonObj.put("isPausable", operation.isPausable());
				jsonObj.put("isDeterminate", operation.isDeterminate());
				jsonObj.put("state", getOperationState(operation));
				
				if (operation instanceof BaseFolioDownload)
				{
					// download progress properties
					jsonObj.put("step", getDownloadStep(BaseFolioDownload.class.cast(operation)));
					// The cast relies on BaseFolioDownload operations reporting
					// FolioDownloadProgress.
					jsonObj.put("progress", normalizeProgress((FolioDownloadProgress) (operation.getProgress())));
				}
			} catch (JSONException e) 
			{
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
		
		return jsonObj;
	}
	
	/**
	 * This operation complete will:
	 * 1. remove the operation from the list used to resolve operations when eventual js commands reach us
	 * 2. Notify JS layer of the error if the operation failed
	 * 3. send the remove signal for the operation
	 * @param operation
	 */
	private void operationComplete(Operation<?> operation)
	{	
		// operation complete - remove from map
		_allOperations.remove(operation.getId());
		
		// The error update is sent before the remove message so that JS sees the error first. A
		// ViewerException maps through getErrorCode and anything else through getGenericErrorCode;
		// for example, an UnknownHostException becomes -100. If building the error JSON throws,
		// the remove message is not sent. The map entry is dropped even when onOperationRemove
		// kept the handlers of a resumable failed download.
		try
		{
			Throwable t = operation.getThrowable();
			if (t != null)
			{
				JSONObject errorObj = new JSONObject();
				if (t instanceof ViewerException)
				{
					errorObj.put("code", getErrorCode((ViewerException)t));
				}
				else
				{
					errorObj.put("code", getGenericErrorCode(t));
				}	
				
				JSONObject updateObj = new JSONObject();
				updateObj.put("error", errorObj);
				
				// update state on the transaction
				sendTransactionUpdate(updateObj, operation);		
			}
			
			// send the remove signal
			sendRemoveSignal(operation.getId());
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Sends {"remove": id} to "_allTransactions"; used both for rejected add requests and for
	 * finished operations.
	 */
	private void sendRemoveSignal(String opId)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("remove", opId);
			sendUpdate( jsonObject, "_allTransactions" );		
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	/**
	 * Every state change sends the mapped state code, plus a field that depends on the operation
	 * type. A GetFolioInfo that completes with a folio adds a one-element "folios" array holding
	 * that folio's id.
	 */
	private void onOperationStateChange(Operation<?> operation)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
		
		try
		{
			JSONObject updateJsonObj = new JSONObject();
			updateJsonObj.put("state", getOperationState(operation));
			
		
			if (operation instanceof LoadPreview) 
			{
				updateJsonObj.put("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
			}
			else if(operation instanceof BaseFolioDownload)
			{
				updateJsonObj.put("step", getDownloadStep((BaseFolioDownload)operation));
			}
			else if (operation instanceof GetFolioInfo)
			{
				if (operation.getState().equals(OperationState.COMPLETED))
				{
					Folio f = ((GetFolioInfo)operation).getFolio();
					
					if (f != null)
					{
						JSONArray folios = new JSONArray();
						folios.put(f.getId());
						
						updateJsonObj.put("folios", folios);
					}
				}
			}
	
			// send the operation update
			sendTransactionUpdate(updateJsonObj, operation);		
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	private void onOperationRemove(Operation<?> operation)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());
		
		// remove all handlers unless the operation failed and can still be resumed
		if(operation instanceof BaseFolioDownload) 
		{
			// The handlers stay attached only when the download FAILED and the failure is not
			// terminal, so a resumed download keeps reporting. The other branch applies the same
			// rule to the two-handler set.
			if(operation.getState() != OperationState.FAILED || operation.isFailureTerminal()) 
			{

				operation.getRemovedSignal().remove((Signal.Handler) _downloadCompleteHandler);
				operation.getProgressSignal().remove((Signal.Handler) _downloadProgressHandler);
				operation.getStateChangeSignal().remove((Signal.Handler) _downloadStateChangeHandler);

			}
		}
		else 
		{
			if(operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
			{
				operation.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
				operation.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler);
			}
		}
		
		operationComplete(operation);
	}
	
	/**
	 * Wraps the data as {"update": ...} and sends it to the per-operation path, in the same
	 * bracketed form that call parses.
	 */
	private void sendTransactionUpdate(JSONObject updateJsonObj, Operation<?> operation) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("update", updateJsonObj);
		sendUpdate( jsonObject, "_allTransactions['" + operation.getId() + "']");		
	}
	
	private void sendTransactionAdd(JSONObject data) throws JSONException
	{
		//this block exists to ensure that add events are propogated to all other mediators
		if(_active) 
		{
			// The part of the id before the first '-' names the mediator that created the
			// transaction, and that mediator is skipped so it does not receive its own add back.
			// Example: id "m2-17" is sent to every mediator except "m2". Ids starting with
			// "Native-" have no origin and go to all mediators, and an id without '-' uses the
			// whole id as the mediator id.
			String id = data.getString("id");
			String messageMediatorId = null;
			if(!id.startsWith("Native-")) 
			{
				String[] idSections = data.getString("id").split("-");
				
				if (idSections != null && idSections.length > 0)
				{
					messageMediatorId = idSections[0];
				}
			}
			
			// Iterates over a copy so that mediators added or removed during sending do not
			// disturb the loop.
			for (JsApiMediator mediator: new ArrayList<JsApiMediator>(_mediators))
			{
				String msg = (messageMediatorId != null) ? messageMediatorId : "null";
				DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", msg, mediator.getId());
				
				if (messageMediatorId == null || !messageMediatorId.equals(mediator.getId()))
				{
					// Required data for TransactionManager#add
					JSONArray array = new JSONArray();
					array.put(data);
					
					JSONObject json = new JSONObject();
					json.put("add", array);
					
					mediator.sendJsonUpdate(json, getName() + "._allTransactions");
				}
			}
		}
	}
	
	private float normalizeProgress(  FolioDownloadProgress progress )
	{
		// Percent as a float from 0 to 100; for example, 750 of 1000 bytes gives 75.0.
		return (float)(100.0 * ((double)progress.getBytesDownloaded() / (double)progress.getTotalBytes()));
	}
	
	/**
	 * Maps native states to the JS codes 0, 100, 200, 400, -100 and -1. Cancelled and suspended
	 * both become -1, and a state not listed stays 0.
	 */
	private int getOperationState(Operation<?> operation)
	{
		int opState = 0; // 0=initialized

		OperationState state = operation.getState();
		
		if(state == OperationState.INITIALIZED)
		{
			opState = 0; // 0=initialized
		}
		else if (state == OperationState.PAUSED)
		{
			opState = 100; // 100=paused
		}
		else if (state == OperationState.ACTIVE)
		{
			opState = 200; // 200=activated
		}
		else if (state == OperationState.COMPLETED) 
		{
			opState = 400; // 400=completed
		}
		else if (state == OperationState.FAILED)
		{
			if (operation instanceof BaseFolioDownload)
			{
				// send folio download fail as pause but display error so that the user can choose to resume
				opState = 100; // 100=paused
			}
			else
			{
				opState = -100; // -100=failed
			}
		}
		else if (state == OperationState.CANCELLED) 
		{
			opState = -1; // -1=cancelled
		}
		else if (state == OperationState.SUSPENDED) 
		{
			opState = -1; // -1=suspended
		}

		return opState;		
	}
	
	// 0 before downloading, 1 while downloading, 2 after downloading
	private int getDownloadStep(Operation<FolioDownloadProgress> operation)
	{
		// The step comes from comparing ordinals with DOWNLOADING, so it depends on the
		// declaration order of FolioDownloadProgress.State; reordering its constants changes the
		// steps.
		int step = 0;
		
		FolioDownloadProgress dp = operation.getProgress();
		
		if (dp.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) 
		{
			step = 0;
		} 
		else if (dp.getState().ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal())
		{
			step = 2;
		} 
		else 
		{
			step = 1; // 1 - downloading
		}
		
		return step;
	}
	
	/**
	 * The instanceof checks run in order and the first match wins. Sign-in, sign-out and any other
	 * class not listed return an empty string.
	 */
	private String getOperationType(Operation<?> operation) 
	{
		if (operation instanceof FolioDownload)
		{	
			return "DownloadTransaction";
		}
		else if (operation instanceof FolioUpdate)
		{
			return "UpdateTransaction";
		}
		else if (operation instanceof LoadPreview)
		{
			return "PreviewImageTransaction";
		}
		else if (operation instanceof LibraryUpdate)
		{
			return "LibraryUpdateTransaction";
		}
		else if (operation instanceof ViewFolio)
		{
			return "ViewTransaction";
		} else if (operation instanceof FolioArchive) 
		{
			return "ArchiveTransaction";
		} else if (operation instanceof FolioPurchase) 
		{
			return "PurchaseTransaction";
		}
		else if (operation instanceof GetFolioInfo)
		{
			return "FolioInfoTransaction";
		}

		return "";
	}
	
	/**
	 * if the exception is not recognized, then it's a generic error.
	 * @param t
	 */
	private int getGenericErrorCode(Throwable t)
	{
		// Uses the same -100 code as NetworkUnavailableException in getErrorCode; everything else
		// is -900.
		if (t instanceof UnknownHostException)
		{
			// not connected
			return -100;
		}
		else
		{
			return -900;
		}
	}
	
	/**
	 * Every branch overwrites the -150 initial value, and the first matching exception class wins,
	 * so subclasses must be checked before their parents. Example: a FolioDownloadException with
	 * NOT_ENOUGH_SPACE_TO_DOWNLOAD gives -500.
	 */
	private int getErrorCode(ViewerException exception)
	{
		int errorCode = -150;
		
		if (exception instanceof DistributionException)
		{
			if (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
			{
				errorCode = -150;
			}
			else if (exception.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE ||
				    exception.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE)
			{
				errorCode = -510;
			}
			else
			{
				errorCode = -110;
			}
		}
		else if (exception instanceof FolioDownloadException)
		{
			// Download error codes not listed in this switch fall to -900.
			switch (exception.getErrorCode())
			{
			case APP_VERSION_NOT_SUPPORTED:
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				errorCode = -400;
				break;
				
			case EXTERNAL_STORAGE_ERROR:
			case SD_FILESYSTEM_ERROR:
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				errorCode = -500;
				break;

			case ENTITLEMENT_VERIFICATION_FAILED:
				errorCode = -150;
				break;

			case DOWNLOAD_VERIFICATION_FAILED:
				errorCode = -300;
				break;

			case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
				errorCode = -100;
				break;
			default:
				errorCode = -900;
			}
		}
		else if(exception instanceof EntitlementException)
		{
			switch(exception.getErrorCode()) 
			{
			case INVALID_CREDENTIALS:
				errorCode = -150;
				break;
				
			default:
				errorCode = -900;
				break;
			}
		}
		else if (exception instanceof ManifestRetrievalFailedException)
		{
			// Manifest, metadata, section and part failures all share -510 with the bad-response
			// distribution errors.
			errorCode = -510;
		}
		else if (exception instanceof MetadataRetrievalFailedException)
		{
			errorCode = -510;
		}
		else if (exception instanceof NetworkUnavailableException)
		{
			errorCode = -100;
		}
		else if (exception instanceof OperationException)
		{	
			errorCode = -900;
		}
		else if (exception instanceof PurchasingException)
		{
			errorCode = -210;
		}
		else if (exception instanceof SectionDownloadException)
		{
			errorCode = -510;
		}
		else if (exception instanceof PartDownloadException)
		{
			errorCode = -510;
		}
		else
		{
			// If exception is not recognized then it's a generic error
			errorCode = -900;
		}
		
		return errorCode;
	}
}
