package com.ey.performance.android.foliomodel.parser;

/**
 * Enumerates the possible overlay types
 *
 */
public enum OverlayType {

    // @formatter:off
	// use these strings for mapping to/from strings and enums, don't change
    AD("ad")
    , APPLICATION("application")
    , AUDIO("audio")
    , BUTTON("button")
    , CONTAINER("container")
    , HYPERLINK("hyperlink")
    , IMAGE("image")
    , IMAGE_PAN("imagepan")
    , IMAGE_SEQUENCE("360")
    , PANORAMA("panorama")
    , SCROLLABLE_FRAME("scrollable frame")
    , SLIDESHOW("slideshow")
    , VIDEO("video")
    , WEBVIEW("webview");
    // @formatter:on

    private String _name;

    /**
     * The string given here is the only form fromString accepts for this constant.
     */
    OverlayType(String name) {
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
    public static OverlayType fromString(String value) {
        if (value != null) {
            for (OverlayType enumValue : OverlayType.values()) {
                // Exact, case-sensitive match, so "scrollable frame" must include its space and
                // IMAGE_SEQUENCE matches "360", not its constant name.
                if (value.equals(enumValue.toString())) {
                    return enumValue;
                }
            }
        }
        // Null also ends here, as IllegalArgumentException.
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
