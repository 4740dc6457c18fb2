/*
 * Layout direction values, each tied to a lowercase string that toString returns.
 */
package com.ey.performance.android.foliomodel;

public enum LayoutType {
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    LayoutType(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Unlike HorizontalJustification, matching ignores case, so "Vertical" and "VERTICAL" both
     * give VERTICAL; null or unknown names throw.
     */
    public static LayoutType fromString(String name) {
        if (name != null) {
            for (final LayoutType layoutType : values()) {
                if (name.equalsIgnoreCase(layoutType.toString())) {
                    return layoutType;
                }
            }
        }

        throw new IllegalArgumentException("Unknown layout");
    }

    private String _name;
}
