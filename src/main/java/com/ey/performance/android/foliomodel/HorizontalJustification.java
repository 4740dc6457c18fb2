/*
 * Horizontal justification values, each tied to a lowercase string that toString returns and
 * fromString matches against.
 */
package com.ey.performance.android.foliomodel;

public enum HorizontalJustification {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    HorizontalJustification(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Matching is case-sensitive through contentEquals, so "Left" throws; a null name also throws
     * rather than returning null.
     */
    public static HorizontalJustification fromString(CharSequence name) {
        if (name != null) {
            for (final HorizontalJustification scalingBehavior : values()) {
                if (scalingBehavior.toString().contentEquals(name)) {
                    return scalingBehavior;
                }
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }

    private String _name;
}
