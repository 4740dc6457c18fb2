/*
 * Store channels for analytics, each printing a camel-case label, with NONE printing an empty
 * string. Two factories map either an installer package name or a Marketplace value onto these
 * constants.
 */
package com.ey.performance.android.analytics;

import com.ey.performance.android.library.model.Marketplace;
import com.google.common.base.Strings;

public enum AnalyticsMarketPlace {
    AMAZON_STORE("amazonStore"), ANDROID_STORE("androidStore"), SAMSUNG_STORE("samsungStore"), OTHER_STORE(
            "otherStore"), NONE("");

    String _marketPlace;

    private AnalyticsMarketPlace(String distributionChannel) {
        _marketPlace = distributionChannel;
    }

    @Override
    public String toString() {
        return _marketPlace;
    }

    /**
     * Null or empty gives NONE. Otherwise the package name is matched by prefix, so
     * "com.amazon.venezia" gives AMAZON_STORE, and any unrecognised installer gives OTHER_STORE.
     */
    public static AnalyticsMarketPlace getDistributionChannel(String installerPackageName) {
        AnalyticsMarketPlace analyticsMarketPlace = NONE;

        if (!Strings.isNullOrEmpty(installerPackageName)) {
            if (installerPackageName.startsWith("com.android.vending")) {
                analyticsMarketPlace = ANDROID_STORE;
            }
            else if (installerPackageName.startsWith("com.amazon.venezia")) {
                analyticsMarketPlace = AMAZON_STORE;
            }
            else if (installerPackageName.startsWith("com.sec.android.app.samsungapps")) {
                analyticsMarketPlace = SAMSUNG_STORE;
            }
            else {
                analyticsMarketPlace = OTHER_STORE;
            }
        }

        return analyticsMarketPlace;
    }

    /**
     * Only GOOGLE, AMAZON and SAMSUNG are mapped. Every other value, including null, gives NONE
     * and never OTHER_STORE.
     */
    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketPlace) {
        AnalyticsMarketPlace analyticsMarketPlace = NONE;
        if (marketPlace == Marketplace.GOOGLE) {
            analyticsMarketPlace = ANDROID_STORE;
        }
        else if (marketPlace == Marketplace.AMAZON) {
            analyticsMarketPlace = AMAZON_STORE;
        }
        else if (marketPlace == Marketplace.SAMSUNG) {
            analyticsMarketPlace = SAMSUNG_STORE;
        }
        return analyticsMarketPlace;
    }
}
