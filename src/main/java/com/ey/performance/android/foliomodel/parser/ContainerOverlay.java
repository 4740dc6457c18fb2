package com.ey.performance.android.foliomodel.parser;

import com.ey.performance.android.foliomodel.BindableOverlay;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Contains information and content for a container Overlay.
 *
 */
class ContainerOverlay extends BindableOverlay {

    // layout policy where none and snap are the valid render options
    enum LayoutPolicy {
        NONE("none")
        , SNAP("snap");

        private String _name;

        LayoutPolicy(String name) {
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
        public static LayoutPolicy fromString(CharSequence value) {
            if (value != null) {
                for (LayoutPolicy enumValue : LayoutPolicy.values()) {
                    // Exact, case-sensitive match; null or any other spelling throws.
                    if (enumValue.toString().contentEquals(value)) {
                        return enumValue;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    /**
     * NONE unless a policy is assigned.
     */
    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;

    public boolean showScrollIndicators = true;

    public boolean hiddenUntilTriggered = false;

    /** Circular view is that after scrolling to the last element, scroll to the first*/
    public boolean circularViewEnabled = false;

    /**
     * Kept as a plain int; the unit is set by whoever reads it.
     */
    public int stateTransitionDuration = 500;

    public String defaultState;

    /**
     * Children are kept in a separate list for each orientation. All four collections are final
     * and start empty, so they can be filled but never replaced.
     */
    public final List<Overlay> portraitChildren = new ArrayList<>();
    public final List<Overlay> landscapeChildren = new ArrayList<>();
    /**
     * LinkedHashMap keeps states in insertion order; each state name maps to a set of strings.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<>();

    public ContainerOverlay(String id) {
        super(id);
    }
}
