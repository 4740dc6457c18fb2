/*
 * Adapts AmazonPurchasingManager's blocking calls to the PurchasingService contract. Product
 * lookup, purchase and receipt listing each make one manager call and turn a null result into a
 * logged null return. Successful results are converted into the app's Product, PurchaseResponse
 * and Receipt types. Receipts are tagged with the manager's user id, and Amazon purchase statuses
 * are mapped onto Response values.
 */
package com.ey.performance.android.purchasing;

import static com.ey.performance.android.debug.log.DpsLogCategory.PURCHASING;

import com.amazon.inapp.purchasing.Item;
import com.ey.performance.android.debug.log.DpsLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Purchasing through the Amazon store, via AmazonPurchasingManager. Calls block the (background) caller.
 */
public class AmazonPurchasingService extends PurchasingService {

    private final AmazonPurchasingManager _manager;

    public AmazonPurchasingService(final AmazonPurchasingManager manager) {
        _manager = manager;
    }

    @Override
    public List<Product> getProducts(final List<String> skuList) throws InterruptedException {
        // Duplicate SKUs collapse in the set, so each is requested once. The returned list follows
        // the map's value order, not the order of skuList.
        final Map<String, Item> items = _manager.getItemData(new HashSet<String>(skuList));
        if (items == null) {
            DpsLog.e(PURCHASING, "Amazon item data request failed");
            return null;
        }
        final List<Product> products = new ArrayList<>();
        for (final Item item : items.values()) {
            try {
                products.add(new Product(item));
            } catch (final IllegalArgumentException e) {
                DpsLog.e(PURCHASING, e, "Skipping Amazon item %s", item.getSku());
            }
        }
        return products;
    }

    @Override
    public PurchaseResponse purchase(final PurchasingActivity purchasingActivity, final String productId, final String metadata) throws InterruptedException {
        final AmazonPurchasingManager.PurchaseResult result = _manager.purchase(productId);
        if (result == null) {
            DpsLog.e(PURCHASING, "Amazon purchase request for %s failed", productId);
            return null;
        }
        final PurchaseResponse purchaseResponse = new PurchaseResponse();
        switch (result.status) {
        case SUCCESSFUL:
            // A success without a receipt is returned as null, like a failed request. Callers
            // therefore never see OK with a missing receipt.
            if (result.receipt == null) {
                DpsLog.e(PURCHASING, "Successful Amazon purchase of %s without receipt", productId);
                return null;
            }
            purchaseResponse.receipt = new Receipt(result.receipt, _manager.getUserId());
            purchaseResponse.response = Response.OK;
            break;
        case ALREADY_ENTITLED:
            purchaseResponse.response = Response.ITEM_ALREADY_OWNED;
            break;
        case INVALID_SKU:
            purchaseResponse.response = Response.ITEM_UNAVAILABLE;
            break;
        // Any status not listed above maps to ERROR.
        default:
            purchaseResponse.response = Response.ERROR;
        }
        DpsLog.d(PURCHASING, "Amazon purchase of %s: %s", productId, result.status);
        return purchaseResponse;
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        final List<com.amazon.inapp.purchasing.Receipt> amazonReceipts = _manager.getPurchaseUpdates();
        if (amazonReceipts == null) {
            DpsLog.e(PURCHASING, "Amazon purchase updates request failed");
            return null;
        }
        // The user id is read once, after the updates arrive, and is attached to every receipt in
        // this batch.
        final String userId = _manager.getUserId();
        final List<Receipt> receipts = new ArrayList<>();
        for (final com.amazon.inapp.purchasing.Receipt amazonReceipt : amazonReceipts) {
            receipts.add(new Receipt(amazonReceipt, userId));
        }
        return receipts;
    }
}
