package com.ey.performance.android.foliomodel;

/**
 * Describes the justification of an overlay
 *
 */
public enum VerticalJustification {
	// @formatter:off
	// use these strings for mapping to/from strings and enums, don't change
    TOP("top")
    ,BOTTOM("bottom")
    ,CENTER("center");
    // @formatter:on

    private String _name;

    /**
     * Each constant keeps its mapped lowercase string, which toString returns and fromString
     * matches.
     */
    VerticalJustification(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Converts a string name to an enum value.
     *
     * @param value
     *            The string name
     * @return An enum value.
     * @throws IllegalArgumentException
     *             If the name is unrecognized
     */
    public static VerticalJustification fromString(CharSequence value) {
        if (value != null) {
            for (VerticalJustification enumValue : VerticalJustification.values()) {
                // Matching is exact and case-sensitive; any CharSequence, not only String, can be
                // compared.
                if (enumValue.toString().contentEquals(value)) {
                    return enumValue;
                }
            }
        }
        // Null also ends here, so callers get IllegalArgumentException rather than
        // NullPointerException.
        throw new IllegalArgumentException("Unknown justification value");
    }
}
