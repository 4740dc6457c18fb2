/*
 * Scaling modes, each tied to a lowercase string that toString returns.
 */
package com.ey.performance.android.foliomodel;

public enum ScalingBehavior {
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    ScalingBehavior(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Accepts any CharSequence, such as a StringBuilder, and compares case-sensitively, so "None"
     * or null throws.
     */
    public static ScalingBehavior fromString(CharSequence name) {
        if (name != null) {
            for (final ScalingBehavior scalingBehavior : values()) {
                if (scalingBehavior.toString().contentEquals(name)) {
                    return scalingBehavior;
                }
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }

    private String _name;
}
