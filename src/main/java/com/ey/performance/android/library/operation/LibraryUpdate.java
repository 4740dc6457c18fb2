package com.ey.performance.android.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.ViewerException;
import com.ey.performance.android.ViewerExceptionCode;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.distribution.DistributionService.GetFoliosResponse;
import com.ey.performance.android.entitlement.Entitlement;
import com.ey.performance.android.entitlement.EntitlementService;
import com.ey.performance.android.entitlement.exceptions.EntitlementException;
import com.ey.performance.android.library.model.LibraryModel;
import com.ey.performance.android.library.operation.exceptions.DistributionException;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.Subscription;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.persistence.PersistenceManager;
import com.ey.performance.android.purchasing.Product;
import com.ey.performance.android.purchasing.PurchasingServiceFactory;
import com.ey.performance.android.purchasing.Receipt;
import com.ey.performance.android.utils.HttpUtils;
import com.ey.performance.android.utils.RenditionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Updates the Library with newest information from a given distribution server.
 */
public class LibraryUpdate extends Operation<Void> {

	// Service Injections
	@Inject PersistenceManager _persistenceManager;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject EntitlementService _entitlementService;
	@Inject RenditionUtils _renditionUtils;
	@Inject DistributionService _distributionService;
	@Inject FolioFactory _folioFactory;
	@Inject SettingsService _settingsService;

	// Working member variables
	private LibraryModel _libraryModel;
	/**
	 * Starts each run as a copy of every library folio keyed by ID; entries are removed as the
	 * server list confirms them, so whatever is left afterwards is missing on the server.
	 */
	Map<String, Folio> _pendingRemovals = null;
	/**
	 * Keyed by product ID; one product may map to several descriptors. Entries leave this map once
	 * their store or entitlement data has been applied.
	 */
	Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;

	/**
	 * The flag passed to the superclass is kept as given; the operation is marked cancelable so a
	 * running update can be interrupted between its stages.
	 */
	public LibraryUpdate(LibraryModel libraryModel) {
		super(true);
		_libraryModel = libraryModel;
		_isCancelable = true;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_libraryModel);
	}

	@Override
	public void doWork() throws Throwable {
		// Used to track if there is work to persist or not
		boolean persistModel = true;

		DistributionException possibleDistributionException = null;
		GetFoliosResponse getFolioResponse = null;

		// Clone the list so that we know which folios were removed from the server's list
		_pendingRemovals = _libraryModel.getFolios().clone();
		_pendingFolioUpdates = HashMultimap.create();

		// Skip the server request for an unauthenticated Adobe Content Viewer
		if (!_settingsService.isAdobeContentViewer() || _distributionService.isAuthenticated()) {
			// Sending the last-modified date lets the server answer 304 when nothing changed since
			// the previous run.
			getFolioResponse = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(),
					_settingsService.getSupportedRenditionsAsServerString());

			try {
				checkResponse(getFolioResponse);
			} catch (DistributionException e) {
				handleException(e, getFolioResponse);
				possibleDistributionException = e;
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
		checkForInterruption();

		// If we got a response from the distribution server
		if (getFolioResponse != null && getFolioResponse.descriptors != null
				&& HttpUtils.isHttpSuccessful(getFolioResponse.responseCode)) {

			persistModel = processLatestFolioList(getFolioResponse);
		} else {
			// On 304 there is no new list, but folios that are neither viewable nor downloadable
			// are still pruned. Any other failure changes no folio here.
			if (getFolioResponse != null && getFolioResponse.responseCode == 304) {
				persistModel = removeUnavailableFolios();
			} else {
				persistModel = false;
			}

			// Populate _pendingFolioUpdates with all the existing folios when not modified or null response
			for (Folio entry : _libraryModel.getFolios().values()) {
				if (!Strings.isNullOrEmpty(entry.getProductId())) {
					FolioDescriptor descriptor = new FolioDescriptor();
					descriptor.id = entry.getId();
					_pendingFolioUpdates.put(entry.getProductId(), descriptor);
				}
				checkForInterruption();
			}
		}

		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
		checkForInterruption();

		// Get and process entitlements
		if (!_settingsService.isAdobeContentViewer()) {
			// Receipts run before entitlements, so a type set from a receipt here can be
			// overwritten by a matching entitlement in step 3.
			boolean modelModified = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();

			// Mark whether or not the model should be persisted
			persistModel = persistModel || modelModified;

			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
			checkForInterruption();

			if (_pendingFolioUpdates.size() > 0) {
				// 3) Adds whether or not we're entitled
				updatePendingFolioDescriptorsWithEntitlements();

				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
				checkForInterruption();

				// 4) Adds information from the product/SKU query
				List<Product> products = getProducts();

				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
				checkForInterruption();

				// A null product list, from a missing purchasing service or an interruption,
				// leaves descriptors queued; the loop below applies them without clearing their
				// prices.
				if (products != null) {
					for (Product p : products) {
						Collection<FolioDescriptor> descriptors = _pendingFolioUpdates.get(p.id);
						for (FolioDescriptor descriptor : descriptors) {
							updatePrice(descriptor, p.price, p.priceAmountMicros, p.priceCurrencyCode);
							updateStoreDescription(descriptor, p.description);
							applyDescriptorForFolio(descriptor);
						}
						// Dropping the product's descriptors leaves only those the store did not
						// return for the next loop.
						_pendingFolioUpdates.removeAll(p.id);
					}

					// Mark as skipped any folios which don't have entitlements or products
					Iterator<FolioDescriptor> iterator = _pendingFolioUpdates.values().iterator();
					while (iterator.hasNext()) {
						FolioDescriptor desc = iterator.next();
						// Products the store did not return lose their price, amount and currency.
						updatePrice(desc, null, null, null);
						applyDescriptorForFolio(desc);
						iterator.remove();
					}
				}
				persistModel = true;
			}
		}

		// Reached with descriptors left over in the content viewer mode or when no products were
		// fetched. Descriptors whose folio is missing stay queued but are discarded just below.
		if (_pendingFolioUpdates.size() > 0) {
			Iterator<FolioDescriptor> iterator = _pendingFolioUpdates.values().iterator();
			while (iterator.hasNext()) {
				if (applyDescriptorForFolio(iterator.next())) {
					iterator.remove();
				}
			}
			persistModel = true;
		}

		if (persistModel) {
			_libraryModel.persist();
		}

		// Both fields are reassigned at the start of every run, so a run aborted by an exception
		// leaves stale values only until the next run.
		_pendingRemovals = null;
		_pendingFolioUpdates = null;

		if (possibleDistributionException != null) {
			// If an exception was thrown in the process, we will throw it out to the UI to handle it
			throw possibleDistributionException;
		}
	}

	/**
	 * Removes the pending folios that are neither viewable nor available on the server from the library model
	 * @return true if folios were removed
	 * @throws SQLException
	 */
	private boolean removeUnavailableFolios() throws SQLException {
		// Called only after a 304, when no server list was read and this map still holds every
		// library folio. A server version of -1 means there is nothing to download.
		boolean persistModel;
		List<Folio> folios = new ArrayList<Folio>();
		for (Folio f : _pendingRemovals.values()) {
			if (!f.isViewable() && f.getCurrentServerVersion() == -1) {
				// If we're no longer viewable and there isn't a version to get, remove it
				folios.add(f);
			}
		}

		if (folios.size() > 0) {
			// Folios leave the model before their stored rows are deleted.
			_libraryModel.removeFolios(_key, folios);

			for (Folio toRemove : folios) {
				toRemove.unpersist();
			}

			persistModel = true;
		} else {
			persistModel = false;
		}
		return persistModel;
	}

	/**
	 * Processes the latest folio list for the library model
	 * @param getFolioResponse the response of the distribution server
	 * @return true if the library model has to be persisted
	 * @throws SQLException
	 */
	protected boolean processLatestFolioList(GetFoliosResponse getFolioResponse) throws SQLException {
		// Returns true when anything in the model changed: a folio was flagged for persistence,
		// updated, added or removed.
		boolean persistModel = false;
		List<Folio> neverViewed = new ArrayList<Folio>();
		List<Folio> remove = new ArrayList<Folio>();

		// Update folios
		
		List<FolioDescriptor> filteredFolios = _renditionUtils.filterFolioByRenditions(getFolioResponse.descriptors);

		for (FolioDescriptor descriptor : filteredFolios) {
			// for each folio returned by the server we
			// check if it already exists in the client
			Folio existing = _pendingRemovals.get(descriptor.id);
			if (existing != null) {

				// store the fact that we need to persist this folio
				if (!existing.shouldPersist()) {
					existing.setShouldPersist(_key, true);
					persistModel = true;
				}

				// store the fact that we need to persist the library folios
				persistModel = processUpdatedFolioDetails(descriptor, existing) || persistModel;
			} else {
				// the client does not have this folio so we create a new
				// client folio with the descriptor
				Folio folio = _folioFactory.createFolio(descriptor);

				// New folios join the model only after this loop. Their descriptors are queued so
				// that later stages can still find them by ID.
				neverViewed.add(folio);

				if (!Strings.isNullOrEmpty(descriptor.productId)) {
					_pendingFolioUpdates.put(descriptor.productId, descriptor);
				}
			}

		}

		// Folios missing from the server's list are marked for deletion when viewable,
		// otherwise they are removed
		for (Folio pendingRemoval : _pendingRemovals.values()) {
			// Viewable folios are only marked for deletion; folios that cannot be viewed are
			// removed at once.
			if (pendingRemoval.isViewable()) {
				pendingRemoval.markForDeletion(_key);
			} else {
				remove.add(pendingRemoval);
			}
		}

		// add the folios to the library model object
		if (neverViewed.size() > 0) {
			_libraryModel.addFolios(_key, neverViewed);
			persistModel = true;
		}

		// we also remove the folios from the library model object
		if (remove.size() > 0) {
			_libraryModel.removeFolios(_key, remove);

			for (Folio toRemove : remove) {
				toRemove.unpersist();
			}
			persistModel = true;
		}

		_libraryModel.setServerLastModifiedDate(_key, getFolioResponse.lastModified);

		return persistModel;
	}

	/**
	 * Returns true only when the descriptor was applied here and changed the folio; otherwise it
	 * waits in the pending updates for store data.
	 */
	private boolean processUpdatedFolioDetails(FolioDescriptor descriptor, Folio existing) {
		boolean persistModel = false;

		// A folio that became free loses its price
		if (!existing.isFree() && descriptor.isFree) {
			// Price fields are blanked with empty strings, not nulls.
			descriptor.price = "";
			descriptor.priceAmountMicros = "";
			descriptor.priceCurrencyCode = "";
		}

		_pendingRemovals.remove(descriptor.id); // remove an entry since it is used in the server's list
		// Both sides need a product ID for the store path; if either lacks one, the descriptor is
		// applied immediately.
		if (Strings.isNullOrEmpty(existing.getProductId()) || Strings.isNullOrEmpty(descriptor.productId)) {
			// without a product ID the descriptor is applied directly
			if (existing.updateWith(_key, descriptor)) {
				persistModel = true;
			}
		} else {
			_pendingFolioUpdates.put(descriptor.productId, descriptor);
		}
		return persistModel;
	}

	/**
	 * Returns null when there is no purchasing service or the request is interrupted; callers
	 * treat that as "no store data".
	 */
	private List<Product> getProducts() {
		List<Product> products = null;
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				products = _purchasingServiceFactory.getPurchasingService().getProducts(
						new ArrayList<String>(_pendingFolioUpdates.keySet()));
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
					"Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}
		return products;
	}

	private void updatePendingFolioDescriptorsWithEntitlements() {
		// Descriptors without a matching entitlement
		Multimap<String, FolioDescriptor> mismatches = HashMultimap.create(_pendingFolioUpdates);
		List<Entitlement> entitlements = null;
		try {
			entitlements = _entitlementService.getEntitlements();
		} catch (EntitlementException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
			// If entitlements cannot be fetched, no descriptor is changed and existing entitlement
			// types stay as they are.
			entitlements = null;
		}
		if (entitlements != null) {
			for (Entitlement entitlement : entitlements) {
				Collection<FolioDescriptor> descriptors = _pendingFolioUpdates.get(entitlement.productId);

				for (FolioDescriptor descriptor : descriptors) {
					descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
					descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
					descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
					mismatches.remove(entitlement.productId, descriptor);
				}

				if (descriptors.isEmpty()) {
					DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.",
							entitlement.productId);
				}
			}

			// Clear the entitlement type of descriptors without an entitlement, unless their folio is UNSYNCED
			for (FolioDescriptor descriptor : mismatches.values()) {
				// UNSYNCED is kept so a receipt that could not be validated is retried on the next
				// run instead of being forgotten.
				if (!"UNSYNCED".equals(_libraryModel.getFolios().get(descriptor.id).getEntitlementType())) {
					descriptor.entitlementType = "";
				}
			}
		}
	}
	
	/**
	 * Every subscription receipt seen removes its key from the copied map, and whatever is left is
	 * removed as inactive. If no receipts are obtained, all stored subscriptions are removed.
	 */
	private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
		boolean persistModel = false;
		// Used to track our subscriptions, so we can remove ones that are no longer there
		Map<Subscription.SubscriptionHashKey, Subscription> originalSubscriptionMap = _libraryModel.getSubscriptions().clone();
		List<Receipt> receipts = null;
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null) {
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
			}
		} catch (InterruptedException e) {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
					"Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
		}

		if (receipts != null) {
			for (Receipt receipt : receipts) {
				if (receipt.type == Product.Type.SINGLE) {
					// Only the first descriptor for the product receives the receipt.
					FolioDescriptor folioDescriptor = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);
					if (folioDescriptor != null) {

						// Register the receipt only when the folio has no entitlement yet or is unsynced
						String entitlementType = _libraryModel.getFolios().get(folioDescriptor.id).getEntitlementType();
						// Folios that already hold an entitlement skip registration; UNSYNCED ones
						// are registered again.
						if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
							try {
								_entitlementService.registerReceipt(folioDescriptor.id, receipt);
								folioDescriptor.entitlementType = "receipt";
							} catch (Exception e) {
								// These three codes mean the receipt was rejected, so the
								// entitlement type is left unchanged. Any other failure counts as
								// temporary and marks the folio UNSYNCED so a later run retries
								// it.
								if (e instanceof ViewerException
										&& (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
												|| ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION || ((ViewerException) e)
												.getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {

									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
											"Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId);
								} else {
									folioDescriptor.entitlementType = "UNSYNCED";
									DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
											"Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
								}
							}
						}
					} else {
						DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.",
								receipt.productId);
					}

				} else if (receipt.type == Product.Type.SUBSCRIPTION) {
					Subscription subscription = _folioFactory.createSubscription(receipt);

					// Subscriptions are identified by hash key. New ones are registered before
					// being stored; known ones are only updated from the receipt.
					if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
						try {
							// Register the subscription receipt and store the subscription
							_entitlementService.registerSubscriptionReceipt(receipt);
							_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
							persistModel = true;
						} catch (Exception e) {
							DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
									"Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
						}
					} else {
						persistModel = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) || persistModel;
					}

					// Remove any active subscriptions from the originals
					originalSubscriptionMap.remove(subscription.getHashKey());
				}
			}

		}
		// Remove subscriptions that are no longer active
		if (originalSubscriptionMap.size() > 0) {
			ArrayList<Subscription> subsToRemove = new ArrayList<Subscription>(originalSubscriptionMap.values());
			_libraryModel.removeSubscriptions(_key, subsToRemove);

			for (Subscription toRemove : subsToRemove) {
				toRemove.unpersist();
			}
		}
		return persistModel;
	}

	/**
	 * Returns false only when the folio is not in the model; whether updateWith changed anything
	 * is ignored.
	 */
	private boolean applyDescriptorForFolio(FolioDescriptor descriptor) {
		boolean applied = true;
		final Folio folio = _libraryModel.getFolios().get(descriptor.id);
		if (folio != null) {
			folio.updateWith(_key, descriptor);
		} else {
			applied = false;
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.",
					descriptor.id);
		}
		return applied;
	}

	/**
	 * Checks run in order: expired flag, null response or success without descriptors, then any
	 * failing code. A 304 passes every check.
	 */
	private void checkResponse(GetFoliosResponse getFoliosResponse) throws DistributionException {
		if (getFoliosResponse != null && getFoliosResponse.ticketIsExpired) {
			DistributionException distEx = new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null,
					null, 0);
			throw distEx;
		} else if (getFoliosResponse == null || (HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode) && getFoliosResponse.descriptors == null)) {
			DistributionException distEx = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null,
					null, 0);
			throw distEx;
		} else if (!HttpUtils.isHttpSuccessful(getFoliosResponse.responseCode) && getFoliosResponse.responseCode != 304) {
			DistributionException distEx = new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response",
					null, null, getFoliosResponse.responseCode);
			throw distEx;
		}
	}

	private void handleException(final DistributionException e, GetFoliosResponse getFoliosResponse) {

		// There was an issue with communicating with the distribution service
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s",
				getFoliosResponse);

		// Only show the alert when the library is empty or the ticket expired
		if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
			final Activity currentActivity = MainApplication.getCurrentActivity();

			if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
				// The dialog must be built and shown on the Android UI thread.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String message = e.getUserFacingErrorMessage();

						AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity);
						alert.setMessage(message);
						alert.setNegativeButton(R.string.cancel, null);
						AlertDialog errorAlert = alert.create();
						errorAlert.show();
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}

	/**
	 * Null and empty inputs both become "", so these descriptor fields are never null afterwards.
	 */
	private void updatePrice(FolioDescriptor folioDescriptor, String retrievedPrice, String retrievedPriceAmountMicros, String retrievedPriceCurrencyCode) {
		if (!Strings.isNullOrEmpty(retrievedPrice)) {
			folioDescriptor.price = retrievedPrice;
		} else {
			folioDescriptor.price = "";
		}

		if (!Strings.isNullOrEmpty(retrievedPriceAmountMicros)) {
			folioDescriptor.priceAmountMicros = retrievedPriceAmountMicros;
		} else {
			folioDescriptor.priceAmountMicros = "";
		}

		if (!Strings.isNullOrEmpty(retrievedPriceCurrencyCode)) {
			folioDescriptor.priceCurrencyCode = retrievedPriceCurrencyCode;
		} else {
			folioDescriptor.priceCurrencyCode = "";
		}
	}

	private void updateStoreDescription(FolioDescriptor folioDescriptor, String retrievedDescription) {
		if (!Strings.isNullOrEmpty(retrievedDescription)) {
			folioDescriptor.storeDescription = retrievedDescription;
		} else {
			folioDescriptor.storeDescription = "";
		}
	}

}
