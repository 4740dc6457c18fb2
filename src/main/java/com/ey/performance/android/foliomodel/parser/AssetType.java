package com.ey.performance.android.foliomodel.parser;

/**
 * Defines the asset types.
 *
 */
enum AssetType {

	// @formatter:off
	// use these strings for mapping to/from strings and enums, don't change
    RASTER("raster"),
    PDF("pdf"),
    /**
     * HTML maps to the string "web", not "html".
     */
    HTML("web");
    // @formatter:on

    private String _name;

    AssetType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    static AssetType fromString(String value) {
        for (AssetType enumValue : AssetType.values()) {
            // Unlike the other fromString methods, matching ignores case, and a null value throws
            // NullPointerException here.
            if (value.equalsIgnoreCase(enumValue.toString())) {
                return enumValue;
            }
        }
        throw new IllegalArgumentException("Unknown asset type");
    }
}
