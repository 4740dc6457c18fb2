// Stand-in for Google Play's in-app billing AIDL interface; only the members the app calls. Stub.asInterface gives
// an unpaid store: billing supported, no purchases, every buy intent refused with ERROR (6). Only a test's own
// Stub.recordPurchase call adds a purchase; sku details are those a test lists with Stub.addSkuDetails (none at start).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    class Stub {
        private static final ArrayList<String> _items = new ArrayList<String>();
        private static final ArrayList<String> _data = new ArrayList<String>();
        private static final ArrayList<String> _signatures = new ArrayList<String>();
        private static final Map<String, String> _skuDetails = new HashMap<String, String>();

        /** For tests only: the store's catalogue lists this product (details JSON as Play gives it); no purchase. */
        public static synchronized void addSkuDetails(String productId, String detailsJson) {
            _skuDetails.put(productId, detailsJson);
        }

        /** For tests only: makes getPurchases report this purchase. */
        public static synchronized void recordPurchase(String productId, String purchaseDataJson, String signature) {
            _items.add(productId);
            _data.add(purchaseDataJson);
            _signatures.add(signature);
        }

        public static synchronized void clearPurchases() {
            _items.clear();
            _data.clear();
            _signatures.clear();
        }

        /**
         * Unlike generated AIDL code, which gives null for a null binder and otherwise a proxy,
         * this returns a new in-process service for any binder; all of them share the static lists
         * above.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new IInAppBillingService() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    return 0;
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle bundle = response(0);
                    ArrayList<String> details = new ArrayList<String>();
                    synchronized (Stub.class) {
                        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                            if (_skuDetails.containsKey(sku))
                                details.add(_skuDetails.get(sku));
                    }
                    bundle.putStringArrayList("DETAILS_LIST", details);
                    return bundle;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                    return response(6);
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle bundle = response(0);
                    synchronized (Stub.class) {
                        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(_items));
                        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(_data));
                        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(_signatures));
                    }
                    return bundle;
                }
            };
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }
    }
}
