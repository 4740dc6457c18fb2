/*
 * Talks to the Google Play in-app billing service through a bound binder interface to fetch
 * product details, run a single purchase and list owned purchases. Every billing call first runs
 * bindIfNotBound under _bindLock, which starts the bind and waits until the ServiceConnection
 * callback stores the interface and notifies. purchase launches the Play buy flow from the given
 * activity and blocks its own thread on _purchaseLock until handleActivityResult stores the
 * activity result and wakes it, so purchase must run on a thread other than the one that delivers
 * onActivityResult. Response codes from Bundles and Intents all go through
 * getResponseCodeFromIntentOrBundle.
 */
package com.ey.performance.android.purchasing;

import static com.ey.performance.android.debug.log.DpsLogCategory.PURCHASING;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.logging.LoggingService;
import com.ey.performance.android.logging.LoggingService.ClientEvent;
import com.ey.performance.android.logging.LoggingService.ClientEventErrorType;
import com.ey.performance.android.logging.LoggingService.ClientEventPayload;
import com.ey.performance.android.logging.LoggingService.ClientEventUnderlyingReason;
import com.ey.performance.android.logging.LoggingServiceParameterBuilder;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class GooglePurchasingService extends PurchasingService {

    private static final int API_VERSION = 3;
    /**
     * bindIfNotBound waits at most this many milliseconds for onServiceConnected before it gives
     * up with a RemoteException.
     */
    private static final int BIND_TIMEOUT_MS = 5000;
    /**
     * getProducts sends SKUs to getSkuDetails in batches of at most this many.
     */
    private static final int BILLING_ITEM_LIMIT = 20;
    private static final String GOOGLE_PLAY_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    /**
     * Keys of the Bundle entries and Intent extras exchanged with the billing service.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Static, so all instances draw purchase request codes from the same generator.
     */
    private static final Random _random = new Random();

    /**
     * Supplies the package name for every billing call and the context used for binding.
     */
    Context _appContext = MainApplication.getAppContext();
    LoggingService _loggingService;
    /**
     * Guards _billingService and is the monitor that bindIfNotBound waits on and
     * onServiceConnected notifies.
     */
    private final Object _bindLock = new Object();
    /**
     * Monitor that purchase waits on while the buy flow runs and that handleActivityResult
     * notifies.
     */
    private final Object _purchaseLock = new Object();
    /**
     * Null until onServiceConnected sets it and again after onServiceDisconnected; bindIfNotBound
     * binds whenever it finds null.
     */
    private IInAppBillingService _billingService = null;
    /**
     * Set by purchase on entry and cleared in its finally block, so at most one purchase runs at a
     * time.
     */
    private AtomicBoolean _purchasing = new AtomicBoolean(false);
    /**
     * -1 until the first purchase draws a request code; handleActivityResult matches incoming
     * results against it.
     */
    private int _pendingRequestCode = -1;
    /**
     * Result code and data are written by handleActivityResult before it notifies and read by
     * purchase after it wakes.
     */
    private int _activityResultCode = -1;
    private Intent _activityData = null;
    public GooglePurchasingService(final LoggingService theLoggingService) {
        _loggingService = theLoggingService;
    }

    /**
     * onServiceConnected turns the binder into the billing interface through this method.
     */
    IInAppBillingService getInAppBillingService(final IBinder service) {
        return IInAppBillingService.Stub.asInterface(service);
    }

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            DpsLog.d(PURCHASING, "Google purchasing service connected.");
            // Sets the service and notifies under _bindLock, where bindIfNotBound is waiting
            // inside wait, which released the lock.
            synchronized (_bindLock) {
                _billingService = getInAppBillingService(service);

                try {
                    // Checks support for one-time items and for subscriptions; the results are
                    // only logged and never stop the service from being used.
                    final Response billingResponse = Response.fromInt(_billingService
                            .isBillingSupported(API_VERSION, _appContext.getPackageName(), Product.Type.SINGLE.toString()));
                    if (billingResponse != Response.OK) {
                        DpsLog.e(PURCHASING, "v3 in-app billing not supported. Response: %s", billingResponse);
                    } else {
                        DpsLog.d(PURCHASING, "v3 in-app billing supported.");
                    }

                    final Response subscriptionResponse = Response.fromInt(_billingService
                            .isBillingSupported(API_VERSION, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
                    if (subscriptionResponse != Response.OK) {
                        DpsLog.e(PURCHASING, "v3 subscriptions not supported. Response: %s", subscriptionResponse);
                    } else {
                        DpsLog.d(PURCHASING, "v3 subscriptions supported.");
                    }
                } catch (final RemoteException e) {
                    DpsLog.e(PURCHASING, e, "Error while checking for billing support.");
                }

                // Runs even when the support checks fail or throw, because the catch sits inside
                // the lock block, so a waiting bindIfNotBound wakes in every case.
                _bindLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            DpsLog.d(PURCHASING, "Google purchasing service disconnected.");
            synchronized (_bindLock) {
                // Clearing the reference makes the next billing call bind again.
                _billingService = null;
            }
        }
    };

    /**
     * Any failing batch or RemoteException, including a bind timeout, returns null and drops
     * products from earlier batches; an empty skuList makes zero batches and returns an empty
     * list.
     */
    @Override
    public List<Product> getProducts(final List<String> skuList) throws InterruptedException {
        List<Product> products = null;

        try {
            // Ceiling division: 45 SKUs give 45/20 = 2 plus 1 for the remainder 5, so three
            // batches covering indices 0–20, 20–40 and 40–45.
            final int numFetchBatches = (skuList.size() / BILLING_ITEM_LIMIT) + ((skuList.size() % BILLING_ITEM_LIMIT > 0) ? 1 : 0);

            products = new ArrayList<>();

            for (int batch = 0; batch < numFetchBatches; ++batch) {
                final Bundle skus = new Bundle();
                // The upper bound is capped at skuList.size() so the last batch may be short, and
                // the sublist is copied because the Bundle takes an ArrayList.
                skus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skuList.subList(
                        batch * BILLING_ITEM_LIMIT, Math.min((batch * BILLING_ITEM_LIMIT) + BILLING_ITEM_LIMIT, skuList.size()))));
                Bundle productDetails;
                // The bind check and the call share one lock block, so a disconnect cannot null
                // _billingService between them.
                synchronized (_bindLock) {
                    bindIfNotBound();
                    productDetails = _billingService.getSkuDetails(API_VERSION, _appContext.getPackageName(),
                            Product.Type.SINGLE.toString(), skus);
                }
                final Response response = getResponseCodeFromIntentOrBundle(productDetails);
                if (response != Response.OK) {
                    DpsLog.e(PURCHASING, "getSkuDetails() failed with response %s", response);
                    products = null;
                    break;
                }
                if (!productDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                    DpsLog.e(PURCHASING, "Invalid getSkuDetails() response");
                    products = null;
                    break;
                }
                final ArrayList<String> responseList = productDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                if (responseList.isEmpty()) {
                    DpsLog.d(PURCHASING, "getSkuDetails() returned empty list.");
                }
                // Entries that are not valid JSON are logged and skipped while the rest of the
                // batch is kept.
                for (final String productJson : responseList) {
                    try {
                        final Product curr = new Product(productJson);
                        DpsLog.d(PURCHASING, "Got sku details: %s", curr);
                        products.add(curr);
                    } catch (final JSONException e) {
                        DpsLog.e(PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", productJson);
                    }
                }
            }
        } catch (final RemoteException e) {
            DpsLog.e(PURCHASING, e, "Billing service error");
            products = null;
        }

        return products;
    }

    @Override
    public PurchaseResponse purchase(final PurchasingActivity purchasingActivity, final String productId, final String metadata) throws InterruptedException {
        // compareAndSet both tests and claims the flag in one step, so a second concurrent caller
        // gets IllegalStateException instead of a second buy flow.
        if (_purchasing.compareAndSet(false, true) == false) {
            throw new IllegalStateException("Can't start purchase because another purchase is in progress");
        }

        final PurchaseResponse purchaseResponse = new PurchaseResponse();

        try {
            Bundle buyResponse;
            synchronized (_bindLock) {
                bindIfNotBound();
                DpsLog.d(PURCHASING, "Constructing buy intent for %s", productId);
                buyResponse = _billingService.getBuyIntent(API_VERSION, _appContext.getPackageName(), productId,
                        Product.Type.SINGLE.toString(), metadata);
            }

            // A non-OK code from getBuyIntent returns the response with a null receipt and never
            // starts the buy flow.
            purchaseResponse.response = getResponseCodeFromIntentOrBundle(buyResponse);
            if (purchaseResponse.response != Response.OK) {
                DpsLog.e(PURCHASING, "getBuyIntent() for %s failed with response %s", productId, purchaseResponse.response);
                return purchaseResponse;
            }

            final PendingIntent intent = buyResponse.getParcelable(RESPONSE_BUY_INTENT);

            // A non-negative random code in [0, Integer.MAX_VALUE), so handleActivityResult can
            // tell this flow's result from other activity results.
            _pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);

            // Starting the intent and waiting share one lock block; handleActivityResult must take
            // _purchaseLock to notify, so its notify cannot come between the start and the wait.
            synchronized (_purchaseLock) {
                DpsLog.d(PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);
                purchasingActivity.startIntentSenderForResult(intent.getIntentSender(), _pendingRequestCode, new Intent(),
                        0, 0, 0);
                // Blocks until handleActivityResult notifies; an InterruptedException here
                // propagates to the caller after the finally clears the flag.
                _purchaseLock.wait();
            }

            // With no result data, a billing-service failure event is logged and null is returned
            // instead of a PurchaseResponse.
            if (_activityData == null) {
                _loggingService.createLogBuilder().setClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR).setClientEventErrorType(ClientEventErrorType.FAILURE_RESPONSE).setClientEventUnderlyingReason(ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE).send();
                DpsLog.e(PURCHASING, "Null data in purchase activity result for %s", productId);
                return null;
            }

            // On an Intent the code is read from its extras.
            purchaseResponse.response = getResponseCodeFromIntentOrBundle(_activityData);
            final String purchaseData = _activityData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            final String signature = _activityData.getStringExtra(RESPONSE_INAPP_SIGNATURE);

            // Four outcomes: RESULT_OK with OK parses a receipt, RESULT_OK with another code
            // returns that code without a receipt, RESULT_CANCELED logs an event for some codes,
            // and any other result code is logged as uncataloged.
            if (_activityResultCode == Activity.RESULT_OK && purchaseResponse.response == Response.OK) {
                DpsLog.d(PURCHASING, "Got successful purchase response for %s", productId);
                DpsLog.d(PURCHASING, "Purchase data: %s", purchaseData);
                DpsLog.d(PURCHASING, "Signature: %s", signature);

                // A successful result without both purchase data and signature returns null.
                if (purchaseData == null || signature == null) {
                    DpsLog.e(PURCHASING, "Null purchase data or signature for %s", productId);
                    return null;
                }

                try {
                    purchaseResponse.receipt = new Receipt(purchaseData, signature);
                } catch (final JSONException e) {
                    DpsLog.e(PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
                    return null;
                }
            } else if (_activityResultCode == Activity.RESULT_OK) {
                DpsLog.e(PURCHASING, "Purchase result not OK. Response: %s", purchaseResponse.response);
                return purchaseResponse;
            } else if (_activityResultCode == Activity.RESULT_CANCELED) {
                DpsLog.d(PURCHASING, "Purchase cancelled. Response: %s", purchaseResponse.response);
                final LoggingServiceParameterBuilder logBuilder = _loggingService.createLogBuilder();
                final ClientEventPayload payload = new ClientEventPayload();
                payload.message = productId;
                if (purchaseResponse.response == Response.ITEM_UNAVAILABLE)
                {
                    logBuilder.setClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR).setClientEventErrorType(ClientEventErrorType.UNAVAILABLE).setClientEventUnderlyingReason(ClientEventUnderlyingReason.PURCHASE_FAILED).setPayload(payload).send();
                }
                else if (purchaseResponse.response == Response.ERROR)
                {
                    logBuilder.setClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR).setClientEventErrorType(ClientEventErrorType.FAILURE_RESPONSE).setClientEventUnderlyingReason(ClientEventUnderlyingReason.PURCHASE_FAILED).setPayload(payload).send();
                }
                else if (purchaseResponse.response == Response.BILLING_UNAVAILABLE)
                {
                    logBuilder.setClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR).setClientEventErrorType(ClientEventErrorType.FAILURE_RESPONSE).setClientEventUnderlyingReason(ClientEventUnderlyingReason.BILLING_SERVICE_FAILURE).setPayload(payload).send();
                }
                return purchaseResponse;
            } else {
                DpsLog.e(PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode,
                        purchaseResponse.response);
                final ClientEventPayload payload = new ClientEventPayload();
                // The unexpected activity result code goes into the payload's httpStatusCode
                // field, and the billing response goes into its message.
                payload.httpStatusCode = Integer.toString(_activityResultCode);
                payload.message = purchaseResponse.response.toString();
                _loggingService.createLogBuilder().setClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR).setClientEventErrorType(ClientEventErrorType.UNCATELOGED).setClientEventUnderlyingReason(ClientEventUnderlyingReason.PURCHASE_FAILED).setPayload(payload).send();
                return purchaseResponse;
            }
        } catch (final RemoteException e) {
            // Bind timeouts arrive here as RemoteException; all error paths return null, and the
            // finally clears _purchasing.
            DpsLog.e(PURCHASING, e, "Billing service error");
            return null;
        } catch (final IntentSender.SendIntentException e) {
            DpsLog.e(PURCHASING, e, "Billing service intent error");
            return null;
        } finally {
            _purchasing.set(false);
        }

        // Reached only after a receipt was parsed successfully.
        return purchaseResponse;
    }

    /**
     * Stores the result before notifying, so the waking purchase thread reads the new code and
     * data; returns true only for the pending request code.
     */
    @Override
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        boolean consumed = false;

        if (requestCode == _pendingRequestCode) {
            DpsLog.d(PURCHASING, "Waking pending purchase with result %s", requestCode);

            _activityResultCode = resultCode;
            _activityData = data;

            synchronized (_purchaseLock) {
                _purchaseLock.notifyAll();
            }

            consumed = true;
        } else if (_pendingRequestCode != -1) {
            DpsLog.d(PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
        }

        return consumed;
    }

    /**
     * Pages through getPurchases, passing each page's continuation token to the next call until
     * the token is null or empty; a non-OK page, a page missing a list, or a RemoteException makes
     * the whole result null.
     */
    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        List<Receipt> receipts = new ArrayList<>();
        String continuationToken = null;

        try {
            do {
                Bundle purchases;
                synchronized (_bindLock) {
                    bindIfNotBound();
                    purchases = _billingService.getPurchases(API_VERSION, _appContext.getPackageName(), Product.Type.SINGLE.toString(),
                            continuationToken);
                }

                final Response response = getResponseCodeFromIntentOrBundle(purchases);
                if (response != Response.OK) {
                    DpsLog.e(PURCHASING, "getPurchases() failed with response %s", response);
                    receipts = null;
                    break;
                }

                // All three lists must be present, because the loop below indexes the signature
                // list in step with the data list.
                if (!purchases.containsKey(RESPONSE_INAPP_ITEM_LIST) || !purchases.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                        || !purchases.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                    DpsLog.e(PURCHASING, "getPurchases() response doesn't contain required fields.");
                    receipts = null;
                    break;
                }

                final ArrayList<String> productIds = purchases.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                final ArrayList<String> receiptDataList = purchases.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                final ArrayList<String> signatures = purchases.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Saved for the next loop pass; a null or empty token ends the loop after this
                // page.
                continuationToken = purchases.getString(INAPP_CONTINUATION_TOKEN);

                DpsLog.d(PURCHASING, "Got purchases with ids: %s", productIds);
                DpsLog.d(PURCHASING, "Purchase data list: %s", receiptDataList);
                DpsLog.d(PURCHASING, "Signature list: %s", signatures);
                DpsLog.d(PURCHASING, "Continuation token: %s", continuationToken);

                // Index i of the data list and of the signature list belong to the same purchase;
                // entries that fail to parse are logged, reported and skipped.
                for (int i = 0; i < receiptDataList.size(); ++i) {
                    final String receiptData = receiptDataList.get(i);
                    final String signature = signatures.get(i);
                    try {
                        receipts.add(new Receipt(receiptData, signature));
                    } catch (final JSONException e) {
                        DpsLog.e(PURCHASING, e, "Error parsing purchase data JSON: %s", receiptData);
                        _loggingService.createLogBuilder().setClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR)
                                .setClientEventErrorType(ClientEventErrorType.JSON_PARSE).setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE).send();
                    }
                }
            } while (!Strings.isNullOrEmpty(continuationToken));
        } catch (final RemoteException e) {
            DpsLog.e(PURCHASING, e, "Billing service error");
            // Bind timeouts also end here, since bindIfNotBound reports them as RemoteException.
            _loggingService.createLogBuilder().setClientEvent(ClientEvent.VIEWER_FOLIOPURCHASE_ERROR).setClientEventErrorType(ClientEventErrorType.FAILURE_RESPONSE).setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED).send(); 
            receipts = null;
        }

        return receipts;
    }

    /**
     * Callers already hold _bindLock, and re-entering it is allowed; wait releases it so
     * onServiceConnected can store the service and notify, and if the service is still null after
     * the timeout the caller gets a RemoteException.
     */
    private void bindIfNotBound() throws RemoteException, InterruptedException {
        synchronized (_bindLock) {
            if (_billingService == null) {
                final Intent intent = new Intent(GOOGLE_PLAY_BIND_ACTION);
                intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
                // A bind to the Play Store package, with BIND_AUTO_CREATE so the service is
                // started if it is not running.
                _appContext.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);

                _bindLock.wait(BIND_TIMEOUT_MS);

                if (_billingService == null) {
                    DpsLog.e(PURCHASING, "_billingService init timed out");
                    throw new RemoteException("_billingService not initialized");
                }
            }
        }
    }

    /*
     * Reads the response code from an Intent or a Bundle; a missing code is treated as OK.
     */
    private Response getResponseCodeFromIntentOrBundle(final Object data) {
        // Check response code in Intent or Bundle
        Object responseCodeObj = null;
        // dataName is used only in log and exception text.
        String dataName = null;
        if (data instanceof Intent) {
            final Intent intentData = (Intent) data;
            dataName = "Intent";
            responseCodeObj = intentData.getExtras().get(RESPONSE_CODE);
        } else if (data instanceof Bundle) {
            final Bundle bundleData = (Bundle) data;
            dataName = "Bundle";
            responseCodeObj = bundleData.get(RESPONSE_CODE);
        } else {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        Response response = null;

        if (responseCodeObj == null) {
            DpsLog.w(PURCHASING, "%s with no response code, assuming OK (known issue)", dataName);
            response = Response.OK;
        } else if (responseCodeObj instanceof Integer) {
            // Integer and Long codes are both accepted; fromInt throws IllegalArgumentException
            // for a number with no Response constant, such as 2.
            response = Response.fromInt((Integer) responseCodeObj);
        } else if (responseCodeObj instanceof Long) {
            // Unboxes to long, then narrows to int: a Long 4 becomes 4 and maps to
            // ITEM_UNAVAILABLE.
            response = Response.fromInt((int) ((long) ((Long) responseCodeObj)));
        } else {
            // Any other type throws RuntimeException, which the callers' RemoteException handlers
            // do not catch.
            DpsLog.e(PURCHASING, "Unexpected type for %s response code: %s", dataName, responseCodeObj.getClass()
                    .getName());
            throw new RuntimeException("Unexpected type for " + dataName + " response code: "
                    + responseCodeObj.getClass().getName());
        }

        return response;
    }

}
