package com.ey.performance.android.purchasing;

import android.content.Intent;

import java.util.List;

/**
 * Abstract class representing a purchasing service.
 */
public abstract class PurchasingService {

    public static class PurchaseResponse {
        public Receipt receipt = null;
        public Response response = null;
    }

    /**
     * Enum containing possible response codes returned by purchasing service
     * methods.
     */
    public static enum Response {
        OK(0), USER_CANCELLED(1), BILLING_UNAVAILABLE(3), ITEM_UNAVAILABLE(4), DEVELOPER_ERROR(
                5), ERROR(6), ITEM_ALREADY_OWNED(7), ITEM_NOT_OWNED(8);

        private final int _response;

        Response(int response) {
            _response = response;
        }

        public int toInt() {
            return _response;
        }

        public static Response fromInt(int response) {
            for (Response r : Response.values()) {
                if (r.toInt() == response) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Unknown response");
        }
    };

    /**
     * Given a list of product SKUs, returns a list of corresponding Product
     * objects or null on failure.
     */
    public abstract List<Product> getProducts(List<String> skuList) throws InterruptedException;

    /**
     * Starts a purchase intent for the specified SKU. New metadata as optional
     * parameter for additional optional information. When complete, it's up to
     * the client application to handle the result by calling
     * handleActivityResult() on the purchasing service from the activity's
     * onActivityResult() callback.
     */
    public abstract PurchaseResponse purchase(final PurchasingActivity purchasingActivity, final String productId, final String metadata) throws InterruptedException;

    /**
     * Client applications must call this method from the purchasing activity's
     * onActivityResult() callback. Returns true if the activity result was
     * consumed; false otherwise.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return true;
    }

    /**
     * Returns a list of all purchases.
     */
    public abstract List<Receipt> getReceipts() throws InterruptedException;
}
