package com.ey.performance.android.foliomodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {
    public enum Type {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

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
         * Case-sensitive, unlike LayoutType and OnEventOverlayBinding.Type. Only 'sequence' and
         * 'parallel' match; null or anything else throws.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (final Type type : values()) {
                    if (name.equals(type.toString())) {
                        return type;
                    }
                }
            }

            throw new IllegalArgumentException("Unknown group type");
        }

        private String _name;
    }

    /**
     * Constructs an OverlayActionGroup.
     * @param type One of:
     *     <ul>
     *         <li><c>Sequence</c> which executes its members in order</li>
     *         <li><c>Parallel</c> which executes its members in parallel</li>
     *     </ul>
     */
    public OverlayActionGroup(Type type)
    {
        this.type = type;
    }

    public Type type;
    /**
     * Not initialised here, so it stays null until assigned. Members may themselves be nested
     * groups.
     */
    public List<BaseOverlayAction> actions;
}
