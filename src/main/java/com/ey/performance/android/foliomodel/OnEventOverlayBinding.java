/*
 * Binding that pairs an event type with a target and an action; it is both an overlay binding and
 * an action container.
 */
package com.ey.performance.android.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
    public enum Type {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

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
         * Matching ignores case, so "Click" gives CLICK; a null or unknown name throws
         * IllegalArgumentException.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (final Type type : values()) {
                    if (name.equalsIgnoreCase(type.toString())) {
                        return type;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
        }

        private String _name;
    }

    /**
     * Constructs a OnEventOverlayBinding
     * @param type The event type
     */
    public OnEventOverlayBinding(Type type)
    {
        this.type = type;
    }

    public Type type;
    public String target;
    /**
     * Can hold a single action or an action group, since both extend BaseOverlayAction.
     */
    public BaseOverlayAction action;
}
