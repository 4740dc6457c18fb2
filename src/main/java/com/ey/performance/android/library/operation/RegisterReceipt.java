/*
 * Operation that records a purchase receipt with the entitlement service, then marks the folio
 * with the resulting entitlement type and saves it. OperationFactory constructs it, injects
 * _entitlementService and calls postConstruct, which makes the folio the owner. doWork performs
 * the registration and the folio update.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.purchasing.Product;
import com.ey.performance.android.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void>
{
	// ------------------------------------------------------------ private properties ---------------------------------------------
	
	private Folio             _folio;
	private Receipt             _receipt;
	
	@Inject
	EntitlementService _entitlementService;
	
	// ------------------------------------------------------------ constructor --------------------------------------------------
	/**
	 * Creates an operation that registers the given receipt for the folio.
	 */
	protected RegisterReceipt(Folio folio, Receipt receipt)
	{
		super(true);
		
		_folio = folio;
		_receipt = receipt;
	}
	
	
	// ------------------------------------------------------------ protected override methods -----------------------------------
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		setOwner(_folio);
	}
	
	
	@Override
	protected void doWork() throws Throwable
	{
		// Subscription receipts are registered without a folio id, and any other receipt type is
		// registered against this folio's id.
		if (_receipt.type == Product.Type.SUBSCRIPTION)
		{
			_entitlementService.registerSubscriptionReceipt(_receipt);
		}
		else
		{
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		}
		
		FolioDescriptor descriptor = new FolioDescriptor();
		
		descriptor.id = _folio.getId();
		// For example, a SUBSCRIPTION receipt gives "subscription", and any other type gives
		// "receipt".
		descriptor.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt";
		
		_folio.updateWith(_key,descriptor);
		
		try {
			// A failed save is only logged, so doWork still returns normally; exceptions from the
			// registration calls above propagate out of doWork instead.
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
		
	}
}
