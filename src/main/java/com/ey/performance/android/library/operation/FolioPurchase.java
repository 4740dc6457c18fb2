/*
 * Runs an in-app purchase of one folio and records the resulting entitlement. doWork logs a start
 * event and asks the store service to buy the folio's product id. When the item is already owned,
 * it recovers a receipt from the store, then registers the receipt with the entitlement service
 * and stores the entitlement type on the folio through setEntitled. Failures the user should see
 * are shown through alert before a PurchasingException is thrown.
 */
package com.ey.performance.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.analytics.PurchaseType;
import com.ey.performance.android.analytics.TrackEventType;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.library.operation.exceptions.PurchasingException;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.purchasing.PurchasingActivity;
import com.ey.performance.android.purchasing.PurchasingService;
import com.ey.performance.android.purchasing.PurchasingServiceFactory;
import com.ey.performance.android.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void> {
	
	@Inject EntitlementService _entitlementService;
	@Inject TrackerService _trackerService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject PersistenceManager _persistenceManager;
	
	private Folio _folio;

	private PurchasingActivity _activity;
	
	protected FolioPurchase(Folio folio, PurchasingActivity activity) {
		super(true);
		_folio = folio;
		_activity = activity;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_folio);
	}
	
	@Override
	protected void doWork() throws Throwable {
		String sku = _folio.getProductId();
		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, sku, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
		// A missing store service fails the operation at once, before any purchase flow starts.
		if ( _purchasingServiceFactory.getPurchasingService() == null ){
			throw new PurchasingException(null);
		}
		PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, sku, "");
		if(response == null){
			throw new PurchasingException(null);
		}else if(response.response == PurchasingService.Response.ITEM_ALREADY_OWNED || response.response == PurchasingService.Response.OK){
			if(response.response == PurchasingService.Response.OK){
				_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, sku, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
			} else if(response.response == PurchasingService.Response.ITEM_ALREADY_OWNED){
				// already owned: look the receipt up in the store's receipts
				DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
				List<Receipt> receipts = null;
				try{
					receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				} catch(InterruptedException e){
					// An interrupted lookup leaves receipts null, which falls through to the
					// missing-receipt alert and exception below.
					DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store." );
				}
				if(receipts != null){
					for(Receipt r : receipts){
						// The first receipt whose productId matches the folio's sku is used.
						if(sku.equals(r.productId)){
							response.receipt = r;
							DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", sku);
							break;
						}
					}
				}
				if(response.receipt == null){
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", sku);
					alert(MainApplication.getResourceString(R.string.purchase_failed_receiptMissing));
					throw new PurchasingException("Response: " + response.response);
				}
			}
		}else {
			if(response.response == PurchasingService.Response.BILLING_UNAVAILABLE){
				alert(MainApplication.getResourceString(R.string.purchase_failed_noInternet));
			}
			throw new PurchasingException("Response: " + response.response);
		}
		try{
			// A receipt that registers without error gives entitlement type "receipt"; failures
			// are sorted in the catch below.
			_entitlementService.registerReceipt(_folio.getId(), response.receipt);
			setEntitled("receipt");
		} catch (Exception e) {
			if(e instanceof ViewerException){
				ViewerException ve = (ViewerException)e;
				
				// INVALID_PURCHASE, PUBLICATION_CONFIGURATION and NOT_FOUND reject the purchase.
				// Any other ViewerException code, and any exception that is not a ViewerException,
				// falls through to UNSYNCED.
				switch (ve.getErrorCode()){
				case INVALID_PURCHASE:
				case PUBLICATION_CONFIGURATION:
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
					alert(ve.getUserFacingErrorMessage());
					throw new PurchasingException(null);
				case NOT_FOUND:
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
					alert(MainApplication.getResourceString(R.string.purchase_failed_receiptRejected));
					throw new PurchasingException(null);
				default:
					break; // allow for now
				}
			}
			
			// The folio is still marked entitled, typed "UNSYNCED", and doWork returns normally.
			setEntitled("UNSYNCED");
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway."); 
		}
	}
	
	/**
	 * Applies a FolioDescriptor carrying only the id and the type through the operation's _key,
	 * then persists. A SQLException is only logged, so the caller still completes.
	 */
	private void setEntitled(String entitlementType) {
		FolioDescriptor fd = new FolioDescriptor();
		fd.id = _folio.getId();
		fd.entitlementType = entitlementType;
		_folio.updateWith(_key, fd);
		try {
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database" );
		}
	}
	
	private void alert(final String message) {
		Activity activity = MainApplication.getCurrentActivity();
		// The dialog appears only for a non-null message while a LibraryActivity is current and
		// allows native alerts. It is built on _activity, not on that current activity, and posted
		// to _activity's UI thread, where Android requires views to be shown.
		if ( message != null &&
			 activity instanceof LibraryActivity &&
			 ! ( (LibraryActivity)activity ).shouldDisableNativeAlert() ) {
			_activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
				}});
		}
	}
}
