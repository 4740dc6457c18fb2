/*
 * Acts on the result of a subscription purchase. For an OK response with a receipt, doWork builds
 * a Subscription through the folio factory. A subscription the library model does not yet hold is
 * registered with the entitlement service, added to the model and persisted. A known one is
 * updated with the receipt, and is persisted only when updateWith returns true.
 * ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and ERROR are only logged. A null response, a missing
 * receipt, a failed registration or any other response code ends in a PurchasingException.
 */
package com.ey.performance.android.library.operation;

import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.exceptions.PurchasingException;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.Subscription;
import com.ey.performance.android.purchasing.PurchasingService;
import com.ey.performance.android.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * 	Handles the response of a subscription purchase: registers the receipt of a new
 * 	subscription, or updates an already known subscription with it.
 *
 */
@SuppressWarnings("nls")
public class Subscribe extends Operation<Void>
{
	private LibraryModel _libraryModel;
	private String _productId;
	private PurchasingService.PurchaseResponse _response;
	/**
	 * Filled by Subscribe$$InjectAdapter after construction, so doWork must not run before
	 * injection.
	 */
	@Inject EntitlementService _entitlementService;
	@Inject FolioFactory _folioFactory;
	
	protected Subscribe(final LibraryModel libraryModel_, final String productId_, final PurchasingService.PurchaseResponse response_)
	{
		super(true);
		_libraryModel = libraryModel_;
		_response = response_;
		_productId = productId_;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// The library model this operation changes becomes its owner, where ViewFolio uses its
		// folio instead.
		setOwner(_libraryModel);
	}

	@Override
	@SuppressWarnings("synthetic-access")
	protected void doWork() throws Throwable
	{
		if (_response == null)
		{
			throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
		}
		if (_response.response == PurchasingService.Response.OK)
		{
			DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
			if (_response.receipt == null)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
				throw new PurchasingException("No receipt found");
			}
			else
			{
				// The subscription is built first to get its hash key, which decides between
				// registering a new subscription and updating a known one.
				Subscription subscription = _folioFactory.createSubscription(_response.receipt);
				if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
				{
					// Registration comes before any model change, so a rejected receipt throws
					// here and leaves the model and storage untouched.
					registerSubscriptionReceipt(_response.receipt);
					// _key is inherited from Operation and is passed with a one-element list
					// holding the new subscription.
					_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
					subscription.persist();
				}
				else if (((Subscription) _libraryModel.getSubscriptions().get(subscription.getHashKey())).updateWith(_key, _response.receipt))
				{
						subscription.persist();
				}
			}
		}
		else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
		{
			// The already-owned, unavailable and error branches only log, so the operation
			// finishes without an exception.
			DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
		}
		else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
		{
			DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
		}
		else if (_response.response == PurchasingService.Response.ERROR)
		{
			DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
		}
		else
		{
			DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
			// Any response code not matched above fails the operation, and the whole response goes
			// into the message.
			throw new PurchasingException("Reponse: " + _response);
		}
	}

	/**
	 * Turns every exception from the entitlement call into a PurchasingException. INVALID_PURCHASE
	 * and PUBLICATION_CONFIGURATION carry a string resource id for the user alert with a null
	 * message, which PurchasingException replaces by its default text. NOT_FOUND and all other
	 * failures carry only a message, with alert id 0.
	 */
	private void registerSubscriptionReceipt(final Receipt subscriptionReceipt) throws PurchasingException
	{
		try
		{
			_entitlementService.registerSubscriptionReceipt(subscriptionReceipt);
		}
		catch (Exception exception)
		{
			if (exception instanceof ViewerException
					&& ((ViewerException) exception).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, exception,
						"Subscription receipt validation reported INVALID_PURCHASE.");
				throw new PurchasingException(null, R.string.invalid_purchase_error);
			}
			else if (exception instanceof ViewerException
					&& ((ViewerException) exception).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, exception,
						"Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
				throw new PurchasingException(null, R.string.purchasing_configuration_exception_error);
			}
			else if (exception instanceof ViewerException
					&& ((ViewerException) exception).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, exception,
						"Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
				throw new PurchasingException("Account ID not found");
			}
			else
			{
				DpsLog.e(DpsLogCategory.ENTITLEMENT, exception, "Subscription receipt validation failed.");
				throw new PurchasingException("Subscription receipt validation failed.");
			}
		}
	}
}
