package com.ey.performance.android.foliomodel;

public enum SupportedOrientations {
    /** Never supported. */
    NONE("never"),
    /** Supported in both orientations. */
    BOTH("always"),
    /** Landscape orientation only. */
    LANDSCAPE_ONLY("landscape"),
    /** Portrait orientation only. */
    PORTRAIT_ONLY("portrait");

    SupportedOrientations(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Matches the serialized names ('never', 'always', ...) rather than the constant names,
     * ignoring case. So 'Always' works while 'BOTH' throws.
     */
    public static SupportedOrientations fromString(String name) {
        if (name != null) {
            for (final SupportedOrientations orientation : values()) {
                if (name.equalsIgnoreCase(orientation.toString())) {
                    return orientation;
                }
            }
        }

        throw new IllegalArgumentException("Unknown orientation");
    }

    /**
     * Determine the orientation supported by both given values.
     * @param publishedOrientation The first supported orientation.
     * @param unpublishedOrientation The second supported orientation.
     * @return The orientation common to both, or NONE if there is none.
     */
    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations publishedOrientation,
                                                                         SupportedOrientations unpublishedOrientation) {
        // A null or NONE on either side wins, so NONE is returned.
        if (publishedOrientation == null || publishedOrientation == NONE ||
                unpublishedOrientation == null || unpublishedOrientation == NONE) {
            publishedOrientation = NONE;
        } else if (publishedOrientation == BOTH) {
            // BOTH imposes no limit, so the other value passes through unchanged. For example,
            // BOTH with PORTRAIT_ONLY gives PORTRAIT_ONLY.
            publishedOrientation = unpublishedOrientation;
        } else {
            // Published is a single orientation
            if (unpublishedOrientation != BOTH && publishedOrientation != unpublishedOrientation) {
                // Different single orientations
                publishedOrientation = NONE;
            }
        }

        // Example: LANDSCAPE_ONLY with PORTRAIT_ONLY gives NONE, while LANDSCAPE_ONLY with BOTH
        // stays LANDSCAPE_ONLY.
        return publishedOrientation;
    }

    private String _name;
}
