/*
 * Static helpers that turn TrackEvent fields and store price data into values for analytics
 * reports: purchase product strings, page names, byte-capped event contexts, prices and currency
 * codes parsed from formatted store prices, and orientation and screen-index adjustments for
 * folios. The class keeps no state. Each method reads its arguments and returns a new value,
 * except updateNetworkAndOrientationForCachedEvent, which writes into the event it is given.
 * getCurrencyCodeFromFormattedPrice depends on the private locale lookup, and getEventContext
 * depends on the private UTF-8 byte trim.
 */
package com.ey.performance.android.analytics;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.model.Article;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class AnalyticsEventHelper {

    /**
     * Returns null for any event that is neither a purchase start nor a purchase complete. With
     * purchase type P, product X, marketplace M, 1 unit and price 0.99, a start gives "P;X.M" and
     * a complete gives "P;X.M;1;0.99". A null price becomes an empty last field.
     */
    public static String getProductsString(TrackEvent event) {
        String products = null;
        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START)
                || event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {

            products = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);

            // Skips the ".M" suffix when the marketplace is null or prints as an empty string.
            if (event.marketplace != null && !Strings.isNullOrEmpty(event.marketplace.toString())) {
                products = String.format(Locale.US, "%s.%s", products, event.marketplace.toString());
            }

            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                products = String.format(Locale.US, "%s;%d;%s", products, event.units,
                        Strings.nullToEmpty(event.price));
            }
        }

        return products;
    }

    /**
     * Micros to units, with up to six decimals and trailing zeros dropped: "990000" gives "0.99"
     * and "1234567" gives "1.234567", with a dot whatever the device locale. Null or non-numeric
     * input throws.
     */
    public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
        double priceDouble = (Double.parseDouble(priceAmountMicros) / 1000000);
        // DecimalFormat rounds half-even beyond six decimals, so "1234567.8" micros gives
        // 1.2345678 and prints as "1.234568".
        DecimalFormat format = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(priceDouble);
    }

    /**
     * Gets the locale information that matches a formatted price.
     * 
     * @param formattedPrice
     *            the formatted price
     * @return a locale object containing locale-specific information
     */
    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        // Read before the null check, so null input returns the device's configured locale without
        // logging.
        Locale fallbackLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;

        if (formattedPrice != null) {
            // Remove digits, decimal separator, spaces and + from string
            String currencySymbolIdentifier = formattedPrice.replaceAll("[0-9.,\\s+]", "");

            // Takes the first available locale whose currency symbol matches, either as shown in
            // that locale or in the default locale. A symbol shared by several currencies resolves
            // to whichever locale is listed first.
            for (Locale locale : NumberFormat.getAvailableLocales()) {
                if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale)
                        .equals(currencySymbolIdentifier)
                        || NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol()
                                .equals(currencySymbolIdentifier)) {
                    return locale;
                }
            }
            // Logged only for non-null input that matched no locale.
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.",
                    formattedPrice, fallbackLocale.toString());
        }

        return fallbackLocale;
    }

    /**
     * Gets the 3-letter ISO 4217 currency code using the localized formatted price information. The formatted price
     * contains the currency symbol only; the following method is used to convert the symbol to a code.
     * 
     * @param formattedPrice
     *            the formatted price
     * @return the 3-letter ISO 4217 currency code
     */
    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
        // The currency comes from the matched locale, or from the device locale when nothing
        // matched.
        NumberFormat formatter = NumberFormat.getCurrencyInstance(getLocaleOfFormattedPrice(formattedPrice));
        return formatter.getCurrency().getCurrencyCode();
    }

    /**
     * Removes currency and blank space characters from formatted price information, keeping only the numerical value.
     *
     * @param formattedPrice
     *            formatted price
     * @return the price as just a numerical value
     */
    public static String getPriceFromFormattedPrice(String formattedPrice) {
        String trimmedNumberString = null;
        if (formattedPrice != null) {
            String noCurrencyString = formattedPrice.trim();
            // Same symbol extraction as the locale lookup. When there is no symbol, this is empty,
            // indexOf returns 0, and the whole trimmed string is kept.
            String symbolIdentifier = noCurrencyString.replaceAll("[0-9.,\\s+]", "");
            int currencySymbolIndex = noCurrencyString.indexOf(symbolIdentifier);
            // A leading symbol is cut off the front; otherwise everything before it is kept. For
            // "12,50 €" the symbol is at index 6, giving "12,50".
            trimmedNumberString = currencySymbolIndex == 0 ? noCurrencyString.substring(symbolIdentifier.length())
                    .trim() : noCurrencyString.substring(0, currencySymbolIndex).trim();
            // Decimal commas become dots, so "12,50" becomes "12.50".
            trimmedNumberString = trimmedNumberString.replaceAll(",", ".");
        }
        return trimmedNumberString;
    }

    /**
     * Only LANDSCAPE_ONLY and PORTRAIT_ONLY folios force the axis, and both keep the flipped
     * state. For example, a landscape-only folio turns a flipped portrait reading into
     * LANDSCAPE_FLIPPED. Every other value returns the input unchanged.
     */
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioSupportedOrientations,
            AnalyticsOrientation orientationToAdjust) {
        AnalyticsOrientation result = orientationToAdjust;
        if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            result = orientationToAdjust.isFlipped() ? AnalyticsOrientation.LANDSCAPE_FLIPPED
                    : AnalyticsOrientation.LANDSCAPE;
        }
        else if (folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            result = orientationToAdjust.isFlipped() ? AnalyticsOrientation.PORTRAIT_FLIPPED
                    : AnalyticsOrientation.PORTRAIT;
        }
        return result;
    }

    /**
     * Copies network status and orientation from a newer event into a cached one. Only the first
     * event type decides whether the folio orientation rule applies, so eventTypes must not be
     * empty.
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent eventToUpdate,
            TrackEvent orientationEvent) {

        // update network
        eventToUpdate.networkStatus = orientationEvent.networkStatus;

        // update orientation
        if (!TrackEventType.isFolioRelatedEvent(eventToUpdate.eventTypes.get(0))) {
            eventToUpdate.orientation = orientationEvent.orientation;
        }
        else {
            eventToUpdate.orientation = getOrientationForFolio(eventToUpdate.folioSupportedOrientations,
                    orientationEvent.orientation);
        }
    }

    /**
     * Builds "name | folio | stack", for example "View | Issue 1 | Cover". Stack title wins over
     * stack id, and neither is added unless a folio name is present.
     */
    public static String getOmniturePageName(TrackEvent event) {
        String pageName = event.getName();

        if (!Strings.isNullOrEmpty(event.folioName)) {
            pageName += " | " + event.folioName;
            // prefer stack title over stack id
            if (!Strings.isNullOrEmpty(event.stackTitle)) {
                pageName += " | " + event.stackTitle;
            }
            else if (!Strings.isNullOrEmpty(event.stackId)) {
                pageName += " | " + event.stackId;
            }
        }
        return pageName;
    }

    /**
     * Each part is capped in UTF-8 bytes, not characters, and the screen id is capped at 3. Screen
     * id and overlay are added only after a stack title or stack id. Returns null when the short
     * event name is null or empty.
     */
    public static String getEventContext(TrackEvent event) {

        final int EVENT_TYPE_MAX_BYTES = 10;
        final int FOLIO_NAME_MAX_BYTES = 27;
        final int STACK_TITLE_MAX_BYTES = 25;
        final int STACK_ID_MAX_BYTES = 25;
        final int OVERLAY_NAME_MAX_BYTES = 25;

        String eventContext = null;
        String eventType = event.eventTypes.get(0).getShortEventName();
        if (eventType != null && eventType.length() > 0) {
            eventContext = trim(eventType, EVENT_TYPE_MAX_BYTES);
            if (!Strings.isNullOrEmpty(event.folioName)) {
                eventContext += " | " + trim(event.folioName, FOLIO_NAME_MAX_BYTES);
                // prefer stack title over stack id
                boolean hasStackInfo = true;
                if (!Strings.isNullOrEmpty(event.stackTitle)) {
                    eventContext += " | " + trim(event.stackTitle, STACK_TITLE_MAX_BYTES);
                }
                else if (!Strings.isNullOrEmpty(event.stackId)) {
                    eventContext += " | " + trim(event.stackId, STACK_ID_MAX_BYTES);
                }
                else {
                    hasStackInfo = false;
                }
                if (hasStackInfo) {
                    if (!Strings.isNullOrEmpty(event.screenId)) {
                        eventContext += " | " + trim(event.screenId, 3);
                    }
                    if (!Strings.isNullOrEmpty(event.overlayName)) {
                        eventContext += " | " + trim(event.overlayName, OVERLAY_NAME_MAX_BYTES);
                    }
                }

            }
        }

        return eventContext;
    }

    /**
     * Walks UTF-8 lead bytes and counts each character whose encoding ends within maxLen bytes,
     * then cuts the string to that many chars. For "héllo" with maxLen 2, 'h' ends at byte 1 and
     * is counted, but 'é' would end at byte 3, so the result is "h".
     */
    private static String trim(String str, int maxLen) {
        try {
            byte[] bs = str.getBytes("UTF-8");
            if (bs.length > maxLen) {
                int i = 0, count = 0, next = 0;
                do {
                    if ((bs[i] & 0x80) == 0) {
                        next = i + 1;
                    }
                    else if ((bs[i] & 0xE0) == 0xC0) {
                        next = i + 2;
                    }
                    else if ((bs[i] & 0xF0) == 0xE0) {
                        next = i + 3;
                    }
                    else {
                        next = i + 4;
                    }
                    if (next <= maxLen) {
                        count++;
                    }
                    i = next;
                } while (i <= maxLen);
                str = str.substring(0, count);
            }
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            str = "";
        }

        return str;
    }

    /**
     * True only for the seven integer codes listed; every other value gives false.
     */
    public static boolean isPersistedData(int event) {
        return (event == 2) || (event == 30)
                || (event == 18) || (event == 3)
                || (event == 33) || (event == 42)
                || (event == 25);
    }

    /**
     * Mirrors the index across the article's tiles for the given orientation. With 5 tiles, index
     * 0 becomes 4 and index 4 becomes 0. If that tile list is null, the index is returned
     * unchanged.
     */
    public static int adjustScreenIndexForRightBinding(int tileIndex, Article article, boolean isPortrait) {
        int adjustedIndex = tileIndex;
        if (isPortrait) {
            if (article.getPortraitTiles() != null) {
                adjustedIndex = (article.getPortraitTiles().size() - 1) - tileIndex;

            }
        }
        else {
            if (article.getLandscapeTiles() != null) {
                adjustedIndex = (article.getLandscapeTiles().size() - 1) - tileIndex;
            }
        }

        return adjustedIndex;
    }
}
