/*
 * Event model pairing a swipe type with a handler, either scroll or change state, plus a
 * reverse-direction flag. Both nested enums map to camelCase strings and parse them back only on
 * an exact match.
 */
package com.ey.performance.android.foliomodel;

public class OverlayEvent {
    public enum Type {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");

        Type(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        /**
         * Uses case-sensitive equals, so "verticalSwipe" gives VERTICAL_SWIPE but "verticalswipe"
         * throws; a null name throws too.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (final Type eventType : values()) {
                    if (name.equals(eventType.toString())) {
                        return eventType;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event type");
        }

        private String _name;
    }

    public enum Handler {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        Handler(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }

        /**
         * Same exact lookup: "changeState" gives CHANGE_STATE, while "changestate" or null throws
         * IllegalArgumentException.
         */
        public static Handler fromString(String name) {
            if (name != null) {
                for (final Handler handler : values()) {
                    if (name.equals(handler.toString())) {
                        return handler;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }

        private String _name;
    }

    /**
     * Both start null until assigned.
     */
    public Type type;
    public Handler handler;
    public boolean reverseDirection = false;
}
