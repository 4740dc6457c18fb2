/*
 * Fetches one folio's descriptor by product ID from the distribution service and merges it with
 * local state before adding, updating or removing that folio in the LibraryModel. doWork drives
 * every step. It looks up a stored Folio row, calls distribution and validates the reply with
 * checkResponse, where handleException may show an alert. It then filters renditions, registers
 * purchase receipts, syncs subscriptions against the model, applies entitlements and store price
 * and description, and finally changes the model. checkForInterruption runs between the stages,
 * and getFolio exposes the resulting folio afterwards. Every model mutation is tagged with the
 * inherited _key.
 */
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
import com.ey.performance.android.entitlement.Entitlement;
import com.ey.performance.android.entitlement.EntitlementService;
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
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * This class requests a single folio, a given product ID, from the distribution server.
 * If the product ID is found then the data returned is stored.
 */
public class GetFolioInfo extends Operation<Void>
{
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    DistributionService _distributionService;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    SettingsService _settingsService;

    /**
     * The product ID is fixed per operation and is used for the database query, the distribution
     * call, the entitlement lookup and the store product lookup.
     */
    private final String _productId;
    /**
     * When a caller sets this before doWork runs, the database lookup is skipped. After doWork it
     * holds the updated, replaced or newly created folio.
     */
    protected Folio _existingFolio = null;
    private LibraryModel _libraryModel;

    /**
     * @param libraryModel the data model used by the operation
     */
    public GetFolioInfo(final LibraryModel libraryModel, final String productId)
    {
        super(true);
        _libraryModel = libraryModel;
        // Sets the inherited cancel flag. The checkForInterruption calls in doWork are where a run
        // can stop between stages.
        _isCancelable = true;
        this._productId = productId;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // The constructor only stores the model; it is registered as owner here, after the
        // superclass setup has run.
        setOwner(_libraryModel);
    }

    /**
     * Returns null before doWork has found or created a folio. On the early-return path where the
     * folio is removed, it still returns that removed instance.
     */
    public Folio getFolio()
    {
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable
    {
        // First check to see if the db contains a folio with the given product ID.
        if (_existingFolio == null)
        {
            // A SQLException is logged and swallowed, so _existingFolio stays null and the run
            // continues as though no local folio existed.
            try
            {
                List<Folio> folios = null;

                folios = Folio.getDao().queryForEq("productId", _productId);

                if (folios != null && folios.size() > 0)
                {
                    // If several rows share the product ID, only the first returned row is used.
                    _existingFolio = folios.get(0);
                }
                else
                {
                    _existingFolio = null;
                }
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }

        // Next, go to distribution
        final DistributionService.GetFoliosResponse response = _distributionService.getFolio(_productId);

        // The exception is handled for logging and the alert, then rethrown so the operation still
        // fails.
        try
        {
            checkResponse(response);
        }
        catch (DistributionException e)
        {
            handleException(e, response);
            throw e;
        }
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        FolioDescriptor folioDescriptor = null;

        // Once checkResponse has passed, this block runs only for an HTTP success. A reply that
        // passed only because its code is 304, and that isHttpSuccessful does not count as
        // success, leaves folioDescriptor null.
        if (response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode))
        {
            if (response.descriptors.size() > 0)
            {
                // Only the first descriptor left after rendition filtering is used.
                folioDescriptor = (FolioDescriptor) _renditionUtils.filterFolioByRenditions(response.descriptors).get(0);
            }

            // If after filtering, there are no renditions left to download, then delete the folio if it exists
            if (folioDescriptor == null && _existingFolio != null)
            {
                // The folio is taken out of the model before its row is deleted. The early return
                // skips the model persist at the end.
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                return;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        boolean needsPersist = false;
        // Receipt, subscription, entitlement and store-price work happens only for a descriptor
        // that has a product ID. Only that path sets needsPersist, so the model is saved at the
        // end only in that case.
        if (folioDescriptor != null && !Strings.isNullOrEmpty(folioDescriptor.productId))
        {
            needsPersist = true;

            // Trim the price if we're switching from paid to free
            if (_existingFolio != null && !_existingFolio.isFree() && folioDescriptor.isFree)
            {
                // The cleared price can still be replaced later by updatePrice if the store
                // returns exactly one product with a non-empty price.
                folioDescriptor.price = "";
            }

            // This snapshot of the model's subscriptions is trimmed by every subscription receipt
            // seen below, and whatever remains is removed afterwards. For example, if the model
            // holds A and B and the receipts contain only A, B is removed and unpersisted.
            Map<Subscription.SubscriptionHashKey, Subscription> cachedSubscriptions = _libraryModel.getSubscriptions().clone();

            // We've got folioDescriptor that isn't null.
            // So lets sort out the purchases via what's registered with purchasing service.
            List<Receipt> purchases = null;

            try
            {
                // With no purchasing service, purchases stays null. All receipt and subscription
                // syncing is then skipped, and no cached subscription is removed.
                if (_purchasingServiceFactory.getPurchasingService() != null)
                {
                    purchases = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            }
            catch (InterruptedException e)
            {
                // After an interrupt the receipts are left null, so syncing is skipped exactly as
                // when no service exists.
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }

            if (purchases != null)
            {

                boolean subChangesMade = false;
                for (Receipt purchase : purchases)
                {
                    if (purchase.type == Product.Type.SINGLE)
                    {
                        if (purchase.productId.equals(folioDescriptor.productId))
                        {
                            String folioEntitlementType = null;
                            if (_existingFolio != null)
                            {
                                folioEntitlementType = _existingFolio.getEntitlementType();
                            }

                            // The check reads the stored folio's entitlement type, not the new
                            // descriptor's. A receipt is registered only when that type is empty
                            // or "UNSYNCED", so a folio already marked "receipt" is not registered
                            // again.
                            if (Strings.isNullOrEmpty(folioEntitlementType) || folioEntitlementType.equals("UNSYNCED"))
                            {
                                try
                                {
                                    // On success the descriptor is marked "receipt". The
                                    // entitlement lookup further down can still overwrite that
                                    // value.
                                    _entitlementService.registerReceipt(folioDescriptor.id, purchase);
                                    folioDescriptor.entitlementType = "receipt";
                                }
                                catch (Exception e)
                                {
                                    // User receipts/tokens are invalid: Do not allow user to get this folio.
                                    if (e instanceof ViewerException &&
                                            (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE ||
                                                    ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
                                                    ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND))
                                    {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId);
                                    }
                                    // Other failures: Will allow user to get this folio, but will attempt to sync receipt later.
                                    else
                                    {
                                        // Any other error still lets the user get the folio. Once
                                        // this value is stored on the folio, the check above lets
                                        // a later run retry the registration.
                                        folioDescriptor.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
                                    }
                                }
                            }
                        }
                    }
                    else if (purchase.type == Product.Type.SUBSCRIPTION)
                    {
                        // Subscriptions are matched by hash key. A new one is added to the model
                        // only after its receipt registers; a known one is updated in place with
                        // the receipt.
                        final Subscription subscription = _folioFactory.createSubscription(purchase);
                        if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
                        {
                            try
                            {
                                _entitlementService.registerSubscriptionReceipt(purchase);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                                subChangesMade = true;
                            }
                            catch (Exception e)
                            {
                                // Will not crash the app: We simply do not add this subscription to the list.
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", purchase.productId);
                            }
                        }
                        else
                        {
                            // Update the subscription receipt.
                            subChangesMade = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, purchase) || subChangesMade;
                        }
                        // Remove the subscription from the cache so we know which ones to
                        // remove from the model.
                        cachedSubscriptions.remove(subscription.getHashKey());
                    }
                }

                // Any cached subscriptions without a matching receipt are removed here.
                if (cachedSubscriptions.size() > 0)
                {
                    // The remaining values are copied into a list so the same set can be removed
                    // from the model and then unpersisted one by one.
                    ArrayList<Subscription> subToRemove = new ArrayList<Subscription>(cachedSubscriptions.values());

                    // Removes the subscriptions from the model.
                    _libraryModel.removeSubscriptions(_key, subToRemove);

                    // Also unpersist any subscriptions that were removed.
                    for (Subscription sub : subToRemove)
                    {
                        sub.unpersist();
                    }
                }
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();

            }

            // Only the first entitlement is used. A null list leaves the entitlement type from
            // receipt handling unchanged, while an empty list resets it to "", even after a
            // successful registration above.
            List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(folioDescriptor.productId));
            Entitlement entitlement = null;

            if (entitlements != null)
            {
                entitlement = entitlements.size() > 0 ? entitlements.get(0) : null;

                if (entitlement != null)
                {
                    // nullToEmpty keeps these descriptor fields non-null, even when the
                    // entitlement lacks them.
                    folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                }
                else
                {
                    folioDescriptor.entitlementType = "";
                }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            // Fill in price/storeDescription from in-app products we just got
            List<Product> productInfo = getProductInfo(_productId);
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            // A null list, meaning no service or an interrupt, leaves price and description as
            // they are. More than one product is logged and ignored. An empty list clears only the
            // price and keeps the description.
            if (productInfo != null)
            {
                if (productInfo.size() > 1)
                {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                }
                else if (productInfo.size() == 1)
                {
                    Product product = productInfo.get(0);
                    updatePrice(folioDescriptor, product.price);
                    updateStoreDescription(folioDescriptor, product.description);
                }
                else
                {
                    updatePrice(folioDescriptor, null);
                }
            }
        }

        // Now we've got the new descriptor, we can create folio model and persist them locally.
        if (folioDescriptor == null)
        {
            // This is reached, for example, when the filtered descriptors are empty and no local
            // folio exists, since neither the removal path nor the update path applies.
            throw new IllegalArgumentException("No folio found with the provided productId");
        }

        if (_existingFolio != null)
        {
            // The same product ID can map to a new folio ID. The match decides between updating in
            // place, keeping a busy folio, or replacing it.
            if (_existingFolio.getId().equals(folioDescriptor.id))
            {
                // If the folio ids match we just need to update the fields
                _existingFolio.updateWith(_key, folioDescriptor);
            }
            else if (_existingFolio.isInstalled() || _existingFolio.isDownloading())
            {
                // If the folio is downloading or installed it is left as it is
            }
            else
            {
                // IDs changed and the folio isn't downloading or installed so delete the existing and create a new one
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                // The old folio is removed from the model before its row is deleted, and then a
                // replacement is built from the new descriptor.
                _existingFolio.unpersist();

                final Folio folio = _folioFactory.createFolio(folioDescriptor);
                _libraryModel.addFolios(_key, Lists.newArrayList(folio));
                _existingFolio = folio;
            }
        }
        else
        {
            // Create a new folio model
            final Folio folio = _folioFactory.createFolio(folioDescriptor);
            // Only a brand-new folio is marked not to persist; the replacement built in the branch
            // above is added without that call.
            folio.setShouldPersist(_key, false);
            _libraryModel.addFolios(_key, Lists.newArrayList(folio));
            _existingFolio = folio;
        }

        if (needsPersist)
        {
            // One model-wide persist saves the changes made above.
            _libraryModel.persist();
        }
    }

    /**
     * Returns null when no purchasing service exists or the call is interrupted; otherwise it
     * returns the service's product list for this single ID.
     */
    private List<Product> getProductInfo(final String productId)
    {
        List<Product> products = null;

        // Try to refresh in-app product info.
        try
        {
            if (_purchasingServiceFactory.getPurchasingService() != null)
            {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }

        return products;
    }

    /**
     * Checks the response returned from distribution for any errors
     *
     * @param response from distribution
     *
     * @throws DistributionException
     */
    private void checkResponse(final DistributionService.GetFoliosResponse response) throws DistributionException
    {
        // The checks run in order: an expired ticket first, then a missing reply or a success with
        // no descriptors, then any failure code other than 304. For example, a 500 becomes
        // BAD_RESPONSE carrying 500, while a 304 passes.
        if (response != null && response.ticketIsExpired)
        {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }

        // if the response returned is null or successful, but has null descriptors
        else if (response == null ||
                (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null))
        {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }

        // if the response returned is a bad response
        else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304)
        {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    /**
     * This method handles a DistributionException by logging it and
     * attempting to show an error.
     *
     * @param e        the exception from handling a DistributionException
     * @param response the response from the distribution service.
     */
    private void handleException(final DistributionException e, final DistributionService.GetFoliosResponse response)
    {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

        // An alert is offered only when the library has no folios yet or the ticket is invalid;
        // otherwise the failure is only logged.
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
        {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            // The instanceof test also rules out null. An alert appears only on a LibraryActivity
            // that has not disabled native alerts.
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert())
            {
                // The dialog is built and shown through runOnUiThread, since Android UI work must
                // run on the activity's main thread.
                currentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final String errorMessage = e.getUserFacingErrorMessage();

                        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setMessage(errorMessage);
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.create().show();
                    }
                });
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Update the price of a folio descriptor with an input value.
     */
    private void updatePrice(final FolioDescriptor folioDescriptor, final String price)
    {
        // A null or empty price becomes "", so the descriptor's price is never left null here.
        if (!Strings.isNullOrEmpty(price))
        {
            folioDescriptor.price = price;
        }
        else
        {
            folioDescriptor.price = "";
        }
    }

    /**
     * Like updatePrice, a null or empty store description becomes "".
     */
    private void updateStoreDescription(final FolioDescriptor folioDescriptor, final String storeDescription)
    {
        if (!Strings.isNullOrEmpty(storeDescription))
        {
            folioDescriptor.storeDescription = storeDescription;
        }
        else
        {
            folioDescriptor.storeDescription = "";
        }
    }
}
