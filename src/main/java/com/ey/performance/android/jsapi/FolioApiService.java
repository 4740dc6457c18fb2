/*
 * Bridges Folio model changes to JavaScript as JSON updates. Subclasses must call init to create
 * the two signal handlers before addFolioSignals, or null handlers are registered. onFolioChanged
 * turns a batch of property changes into a partial update keyed by the JS names in
 * FOLIO_PROP_NAME_MAP, adding derived fields such as state, price and entitlement.
 * onFolioCurrentOperationsChanged sends the keys of the running operations. getFolioJson builds a
 * full snapshot with the same getFolioJsonValue conversions, and every update leaves through the
 * subclass's sendFolioUpdate.
 */
package com.ey.performance.android.jsapi;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.library.operation.BaseFolioDownload;
import com.ey.performance.android.library.operation.FolioArchive;
import com.ey.performance.android.library.operation.FolioPurchase;
import com.ey.performance.android.library.operation.Operation;
import com.ey.performance.android.library.operation.OperationOwner;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.signal.Signal;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

	/**
	 * A change to any of these native properties can alter the number from getFolioState, so
	 * onFolioChanged recomputes "state" when one appears. currentStateChangingOperation has no
	 * entry in the name map, so it only triggers that recompute.
	 */
	protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
			"currentStateChangingOperation",
			"isInstalled",
			"canDownload",
			"canPurchase");

	/**
	 * Keys are native property names passed to getFolioJsonValue, and values are the keys written
	 * into the JSON. getFolioJson walks every entry, so adding a pair adds a field to each
	 * snapshot, provided getFolioJsonValue handles the key. The anonymous subclass's initializer
	 * fills the map once, when the class loads.
	 */
	protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>() {
		{
			put("id", "id");
			put("downloadSize", "downloadSize");
			put("magazineTitle", "title");
			put("canDownload", "isDownloadable");
			put("isViewable", "isViewable");
			put("canArchive", "isArchivable");
			put("canUpdate", "isUpdatable");
			put("productId", "productId");
			put("folioNumber", "folioNumber");
			put("date", "publicationDate");
			put("description", "folioDescription");
			put("price", "price");
			put("filter", "filter");
			put("targetDimensions", "targetDimensions");
			put("canPurchase", "isPurchasable");
			put("entitlementType", "entitlementType");
			put("hasSections", "hasSections");
			// isFree is reported under "broker" as a store name from getFolioBroker, not as a
			// boolean.
			put("isFree", "broker");
			put("isCompatible", "isCompatible");
			put("state", "state");
			put("currentTransactions", "currentTransactions");
			put("isThirdPartyEntitled", "isThirdPartyEntitled");
			put("storeDescription", "description"); // this attribute on folio is named description, not storeDescription
		}
	};

	/**
	 * Both handlers stay null until init runs. removeFolioSignals must remove the same instances
	 * that were added, so these must not be recreated while signals are attached.
	 */
	private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
	private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

	protected void init() {
		this._folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Folio>> changes) {
				onFolioChanged(changes);
			}
		};

		this._folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
			@Override
			public void onDispatch(List<Operation<?>> changes) {
				onFolioCurrentOperationsChanged(changes);
			}
		};
	}

	protected void onFolioChanged(List<PropertyChange<Folio>> changes) {
		try {
			JSONObject update = new JSONObject();

			// The folio comes from the first change and is used for every entry in the batch.
			Folio folio = null;
			boolean stateChanged = false;
			for(PropertyChange<Folio> c : changes)
			{
				if( folio == null )
					folio = c.getChangedObject();

				String pathName = FOLIO_PROP_NAME_MAP.get(c.getPropertyName());
				// The change's new value is passed in so the JSON reflects it directly. For
				// derived names such as isFree or price it is ignored, and the folio is read
				// instead.
				Object jsonValue = getFolioJsonValue(folio, c.getPropertyName(), c.getNewValue());
				// Properties with no JS name, or whose value converts to null, are left out of the
				// update.
				if(pathName != null && jsonValue != null)
					update.put(pathName , jsonValue);

				if( FOLIO_STATE_PROPERTIES.contains(c.getPropertyName()) )
					stateChanged = true;

                if( "entitlementType".equals(c.getPropertyName())) {
                    // Entitlement may change isThirdPartyEntitled, so add 'isThirdPartyEntitled' to the update
                    update.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
                }
                if( "isFree".equals((c.getPropertyName()))) {
                    // price and entitlementType are related with 'isFree'
                    update.put("price",            getFolioJsonValue(folio, "price",            null) );
                    update.put("entitlementType",  getFolioJsonValue(folio, "entitlementType",  null) );
                }
            }

			// calculate state if needed
			if(stateChanged)
				update.put("state", getFolioState(folio));

			// An empty change list leaves folio null, and a batch that maps to no fields leaves
			// update empty; in both cases nothing is sent.
			if( folio != null && update.length() > 0 )
			{
				sendFolioUpdate(update, folio);
			}

		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Sends the complete set of current operation keys, not just the added or removed ones. Only
	 * the first change's owner is checked, and a batch whose owner is not a Folio is ignored.
	 */
	protected void onFolioCurrentOperationsChanged(List<Operation<?>> changes) {
		if( changes.size() > 0 ) {

			Folio folio = null;
			OperationOwner owner = changes.get(0).getOwner();
			if( owner instanceof Folio )
				folio = (Folio)owner;
			else
				return;   // the owner must be a folio

			JSONArray currentTransactions = new JSONArray();
			for(String key : folio.getCurrentOperations().keySet())
				currentTransactions.put(key);

			JSONObject update = new JSONObject();
			try {
				update.put("currentTransactions", currentTransactions);
				sendFolioUpdate(update, folio);

			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}
	}

	protected void addFolioSignals(Folio folio) {
		if (folio != null) {
			// The same operations handler listens to both the add and the remove signal; a null
			// folio is skipped.
			folio.getChangedSignal().add(this._folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().add(this._folioCurrentOperationsChanged);
			folio.getCurrentOperations().getRemoveSignal().add(this._folioCurrentOperationsChanged);
		}
	}

	protected void removeFolioSignals(Folio folio) {
		if (folio != null) {
			folio.getChangedSignal().remove(this._folioChangedHandler);
			folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
			folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
		}
	}
	
	/**
	 * Produces the "type" marker plus one entry per map pair. A null value makes JSONObject.put
	 * drop that key, so absent data simply has no field.
	 */
	protected JSONObject getFolioJson(Folio folio) throws JSONException {

		JSONObject folioObject = new JSONObject();
		folioObject.put("type", "Folio");

		for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
			Object jsonValue = getFolioJsonValue(folio, entry.getKey(), null);
			folioObject.put(entry.getValue(), jsonValue);
		}

		return folioObject;
	}

	protected String getFolioBroker(Folio folio) {
		// Free folios report the no-charge store name, and every other folio reports the paid
		// store name.
		return folio.isFree() ? "noChargeStore" : "appleStore";
	}

	/**
	 * A running operation takes precedence: a download gives 201, a purchase 101, and an archive
	 * null. Any other operation, or none, falls through to the folio, where the first match wins:
	 * installed 1000, downloadable 200, purchasable 100, else 50. Example: an installed folio that
	 * is mid-download yields 201, not 1000.
	 */
	protected Integer getFolioState(Folio folio) {
		Integer folioState = 0;

		Operation currentOperation = folio.getCurrentStateChangingOperation();
		if (currentOperation != null) {
			if (currentOperation instanceof BaseFolioDownload)
				folioState = 201;
			else if (currentOperation instanceof FolioPurchase)
				folioState = 101;
			else if (currentOperation instanceof FolioArchive)
				return null; // no state is reported while archiving
		}

		// no running operation decides the state, derive it from the folio
		if (folioState.intValue() == 0) {
			if (folio.isInstalled())
				folioState = 1000;
			else if (folio.canDownload())
				folioState = 200;
			else if (folio.canPurchase())
				folioState = 100;
			else
				folioState = 50;
		}

		return folioState;
	}

	/**
	 * Maps entitlement strings to 1 free, 2 receipt, 3 subscription, 4 integrator and 5 promotion.
	 * An unrecognized non-empty string returns 0, as does an empty one on a non-free folio.
	 */
	protected int getFolioEntitlementType(Folio folio) {
		String entitlementType = folio.getEntitlementType();

		// if no entitlement type is present, free folios fall back on free
		if (Strings.isNullOrEmpty(entitlementType) == false) {
			if (entitlementType.equals("free"))
				return 1;
			if (entitlementType.equals("receipt"))
				return 2;
			if (entitlementType.equals("subscription"))
				return 3;
			if (entitlementType.equals("integrator"))
				return 4;
			if (entitlementType.equals("promotion"))
				return 5;

		} else if (folio.isFree()) {
			return 1;
		}

		return 0;
	}

	protected String getFolioPrice(Folio folio) {
		// Free folios show the localized free label from resources instead of their stored price.
		return folio.isFree() ? MainApplication.getAppContext().getResources().getString(R.string.folioFreeLabel) : folio.getPrice();
	}

	/**
	 * For plain properties, a non-null newValue wins over the folio getter. Derived properties
	 * such as isFree, price, entitlementType, state, currentTransactions and isThirdPartyEntitled
	 * always read the folio. Names not listed return null, which callers treat as "skip". Example:
	 * a canDownload change to false yields Boolean false without reading the folio.
	 */
	protected Object getFolioJsonValue(Folio folio, String propName, Object newValue) {
		Object result = null;

		if      ( propName.equals("id") )                   result = newValue == null ? folio.getId()                  : newValue;
		else if ( propName.equals("downloadSize") )         result = newValue == null ? folio.getDownloadSize()        : newValue;
		else if ( propName.equals("magazineTitle") )        result = newValue == null ? folio.getMagazineTitle()       : newValue;
		else if ( propName.equals("canDownload") )          result = newValue == null ? folio.canDownload()            : newValue;
		else if ( propName.equals("isViewable") )           result = newValue == null ? folio.isViewable()             : newValue;
		else if ( propName.equals("canArchive") )           result = newValue == null ? folio.canArchive()             : newValue;
		else if ( propName.equals("canUpdate") )            result = newValue == null ? folio.canUpdate()              : newValue;
		else if ( propName.equals("canPurchase") )          result = newValue == null ? folio.canPurchase()            : newValue;
		else if ( propName.equals("productId") )            result = newValue == null ? folio.getProductId()           : newValue;
		else if ( propName.equals("folioNumber") )          result = newValue == null ? folio.getFolioNumber()         : newValue;
		else if ( propName.equals("date") ) {
			// dates are sent as milliseconds
			if (newValue instanceof Date)
				result = ((Date) newValue).getTime();
			else
				result = folio.getDate() != null ? Long.valueOf(folio.getDate().getTime()) : null;
		}
		else if ( propName.equals("description") )          result = newValue == null ? folio.getDescription()         : newValue;
		else if ( propName.equals("filter") )               result = newValue == null ? folio.getFilter()              : newValue;
		else if ( propName.equals("targetDimensions") )     result = newValue == null ? (folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString()) : newValue;
		else if ( propName.equals("isCompatible") )         result = newValue == null ? folio.isCompatible()           : newValue;
		else if ( propName.equals("hasSections") )          result = false;   // always false
		else if ( propName.equals("isFree") )               result = getFolioBroker(folio);
		else if ( propName.equals("price") )                result = getFolioPrice(folio);
		else if ( propName.equals("entitlementType") )      result = getFolioEntitlementType(folio);     // newValue is not used yet
		else if ( propName.equals("state") )                result = getFolioState(folio);
		else if ( propName.equals("currentTransactions") )               // newValue is not used yet
		{
			// Holds the keys of the folio's current operations map, in that map's iteration order.
			JSONArray currentTransactions = new JSONArray();
			for(String key : folio.getCurrentOperations().keySet())
				currentTransactions.put(key);
			result = currentTransactions;
		}
		else if ( propName.equals("isThirdPartyEntitled") ) {    // newValue is not used yet
			// True only for an exact "integrator" entitlement; a null entitlement gives false.
			boolean isThirdPartyEntitled = "integrator".equals(folio.getEntitlementType());
			result = isThirdPartyEntitled;
		}
		else if ( propName.equals("storeDescription") )     result = newValue == null ? folio.getStoreDescription() : newValue;

		return result;
	}

	/**
	 * The subclass decides how the update reaches JavaScript. A JSONException thrown here is
	 * caught and logged by the callers above.
	 */
	protected abstract void sendFolioUpdate(JSONObject update, Folio folio) throws JSONException;
}
