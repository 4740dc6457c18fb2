/*
 * Holds one entitlement as four nullable string fields. toString, hashCode and equals all use the
 * same four fields, so two instances with equal field values compare equal and share a hash code,
 * and they can be used as set or map keys.
 */
package com.ey.performance.android.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * represents an individual entitlement
 */
public class Entitlement {
    public String productId = null;
    public String type = null;
    public String subscriberId = null;
    public String subscriberType = null;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("productId", productId)
                .add("type", type).add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType).toString();
    }

    @Override
    public int hashCode() {
        // Objects.hashCode accepts null fields, so an Entitlement with all fields unset still has
        // a hash code.
        return Objects
                .hashCode(productId, type, subscriberId, subscriberType);
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        // instanceof is false for null, so equals(null) returns false; subclasses compare by field
        // values.
        if (object instanceof Entitlement) {
            Entitlement other = (Entitlement) object;
            equal = Objects.equal(productId, other.productId)
                    && Objects.equal(type, other.type)
                    && Objects.equal(subscriberId, other.subscriberId)
                    && Objects
                            .equal(subscriberType, other.subscriberType);
        }
        return equal;
    }
}
