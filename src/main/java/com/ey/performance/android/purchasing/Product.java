/*
 * Holds one product's details, built either from a billing JSON string returned by getSkuDetails
 * or from an Amazon in-app Item. It renders them back as JSON through toString, reusing the source
 * string when one exists. Type maps between the enum and the wire strings "inapp" and "subs" that
 * GooglePurchasingService passes to the billing calls.
 */
package com.ey.performance.android.purchasing;

import static com.ey.performance.android.debug.log.DpsLogCategory.PURCHASING;

import com.amazon.inapp.purchasing.Item;
import com.ey.performance.android.debug.log.DpsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    
    public enum Type {
        SINGLE("inapp"), SUBSCRIPTION("subs");

        private String _type;

        Type(final String type) {
            _type = type;
        }

        @Override
        public String toString() {
            return _type;
        }

        /**
         * Compares by character content, so any CharSequence works; null or an unknown string
         * throws IllegalArgumentException.
         */
        public static Type fromString(final CharSequence s) {
            if (s != null) {
                for (Type type : Type.values()) {
                    if (type.toString().contentEquals(s)) {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown product type");
        }
    }

    public final String id;
    public final Type type;
    public final String price;
    public final String priceAmountMicros;
    public final String priceCurrencyCode;
    public final String title;
    public final String description;
    /**
     * Holds the source JSON, or the JSON that toString builds and caches for Item-based products.
     */
    private String _json;

    /**
     * optString does not throw for missing keys, so only malformed JSON raises JSONException; a
     * missing or unknown "type" makes fromString throw IllegalArgumentException, which getProducts
     * does not catch.
     */
    public Product(final String productJsonDetails) throws JSONException {
        _json = productJsonDetails;
        final JSONObject json = new JSONObject(_json);

        this.id = json.optString("productId");
        this.type = Type.fromString(json.optString("type"));
        this.price = json.optString("price");
        this.priceAmountMicros = json.optString("price_amount_micros");
        this.priceCurrencyCode = json.optString("price_currency_code");
        this.title = json.optString("title");
        this.description = json.optString("description");
    }

    /**
     * Item-based products have no micros price or currency code, and only ENTITLED and
     * SUBSCRIPTION item types are accepted.
     */
    public Product(final Item item) throws IllegalArgumentException {
        this.id = item.getSku();
        this.price = item.getPrice();
        this.priceAmountMicros = null;
        this.priceCurrencyCode = null;
        this.title = item.getTitle();
        this.description = item.getDescription();

        if (item.getItemType() == Item.ItemType.ENTITLED) {
            this.type = Type.SINGLE;
        } else if (item.getItemType() == Item.ItemType.SUBSCRIPTION) {
            this.type = Type.SUBSCRIPTION;
        } else {
            throw new IllegalArgumentException("We don't support such item type: " + item.getItemType());
        }
    }

    @Override
    public String toString() {
        // putOpt skips null values, so the micros and currency keys are left out for Item-based
        // products.
        if (_json == null) {
            final JSONObject json = new JSONObject();

            try {
                final String[] jsonKeys = { "productId", "type", "price", "title", "description", "price_amount_micros",
                        "price_currency_code" };
                final String[] values = { id, type.toString(), price, title, description, priceAmountMicros, priceCurrencyCode };

                // jsonKeys and values are parallel arrays: index i of one pairs with index i of
                // the other.
                for (int i = 0; i < jsonKeys.length; ++i) {
                    json.putOpt(jsonKeys[i], values[i]);
                }

                _json = json.toString();
            } catch (final JSONException e) {
                // On failure _json stays null, so this call returns null and the next call tries
                // again.
                DpsLog.e(PURCHASING, e, "unable to encode json");
            }
        }

        return _json;
    }
}
