/*
 * Maps purchase and entitlement strings onto purchase types, each carrying a tracked label
 * (returned by toString) and a viewer notation. getPurchaseType looks types up by notation and
 * fromString by label, while free folios go straight to FREE.
 */
package com.ey.performance.android.analytics;

import com.ey.performance.android.model.Folio;

public enum PurchaseType
{
    SINGLE("single", "receipt"),
    SUBSCRIPTION("subscription", "subscription"),
    FREE("free", "free"),
    EXTERNAL("external", "integrator"),
    PROMOTION("promotion", "promotion"),
    OTHER("other", "other"),
    /**
     * UNKNOWN has null for both strings, so the lookups below must skip it or fail to match it.
     */
    UNKNOWN(null, null);

    String _purchaseType;
    String _viewerPurchaseTypeNotation;

    PurchaseType(String purchaseType, String viewerPurchaseTypeNotation)
    {
        _purchaseType = purchaseType;
        _viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
    }

    @Override
	public String toString() 
    {
        return _purchaseType;
    }

    public String getViewerPurchaseTypeNotation()
    {
        return _viewerPurchaseTypeNotation;
    }

    public static PurchaseType calculateDownloadEntitlementType(Folio folio)
    {
        return (folio.isFree() ? PurchaseType.FREE : getPurchaseType(folio.getEntitlementType()));
    }
    
    public static PurchaseType getPurchaseType(String viewerNotation)
    {
    	for (PurchaseType val : PurchaseType.values()) {
            // UNKNOWN is excluded before equals because its notation is null; a null or unmatched
            // notation such as "gift" falls through to UNKNOWN.
            if (val != UNKNOWN && val._viewerPurchaseTypeNotation.equals(viewerNotation)) {
                return val;
            }
        }

        return UNKNOWN;
    }

    /**
     * Case insensitive conversion from String to PurchaseType
     */
    public static PurchaseType fromString(String typeString) {
        if (typeString != null) {
            typeString = typeString.trim();
            for (PurchaseType type : PurchaseType.values()) {
                if (typeString.equalsIgnoreCase(type.toString())) {
                    return type;
                }
            }
        }
        // Unlike getPurchaseType, no match or null input yields null rather than UNKNOWN; UNKNOWN
        // itself is never returned because its label is null.
        return null;
    }

}
