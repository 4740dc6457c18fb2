package com.ey.performance.android.purchasing;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing client: a thin wrapper around the SDK, answering its requests
 * synchronously. No SDK client ships with this build, so it answers unpaid, as a store without purchases:
 * no user, no items, no receipts, and every purchase fails.
 */
public class AmazonPurchasingManager {

    public enum PurchaseStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    public static class PurchaseResult {
        public PurchaseStatus status;
        public Receipt receipt;

        public PurchaseResult(PurchaseStatus status, Receipt receipt) {
            this.status = status;
            this.receipt = receipt;
        }
    }

    public AmazonPurchasingManager() {
    }

    /** The signed-in Amazon user, or null. */
    public String getUserId() throws InterruptedException {
        return null;
    }

    /** Items by SKU for the SKUs the store knows, or null if the request failed. */
    public Map<String, Item> getItemData(Set<String> skus) throws InterruptedException {
        return new HashMap<String, Item>();
    }

    /** The outcome of buying a SKU, or null if the request failed. */
    public PurchaseResult purchase(String sku) throws InterruptedException {
        return new PurchaseResult(PurchaseStatus.FAILED, null);
    }

    /** The user's receipts, or null if the request failed. */
    public List<Receipt> getPurchaseUpdates() throws InterruptedException {
        return new ArrayList<Receipt>();
    }
}
