/*
 * Multi-state overlay model: a map of named states, each holding its own portrait and landscape
 * child overlays, plus swipe, visibility, circular and transition settings. Each state keeps a
 * reference to its owning overlay.
 */
package com.ey.performance.android.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Multistate contains zero or more states and swipe behavior.
 */
public class MultiStateOverlay extends BindableOverlay {
    /**
     * A state's id, parent and child lists are final, but the lists stay mutable so children can
     * be added after construction.
     */
    public static class State {
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;

        public State(String id, MultiStateOverlay parent)
        {
            this.id = id;
            this.parent = parent;
            portraitChildren = new ArrayList<Overlay>();
            landscapeChildren = new ArrayList<Overlay>();
        }

        /**
         * Returns only the id, so a state prints as its name.
         */
        @Override
        public String toString()
        {
            return id;
        }
    }

    public enum SwipeBehavior {
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE
    }

    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;

    public boolean hiddenUntilTriggered = false;
    
    public boolean circularViewEnabled = false;
    
    public int stateTransitionDuration = 500;

    /**
     * Not set by the constructor and null until assigned; nothing here checks that it is one of
     * the entries in states.
     */
    public State defaultState;
    public final Map<String, State> states;
    
    public MultiStateOverlay(String id)
    {
        super(id);
        // A LinkedHashMap keeps states in insertion order under their ids; the field is final but
        // the map's contents can change.
        states = new LinkedHashMap<String, State>();
    }
}
