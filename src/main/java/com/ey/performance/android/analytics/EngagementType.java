/*
 * Overlay engagement kinds; toString returns the analytics label, not the constant name.
 */
package com.ey.performance.android.analytics;

public enum EngagementType {
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start");
    
    private String _name;
    
    EngagementType(String name) {
        this._name = name;
    }
    
    @Override
    public String toString() {
        return _name;
    }
}
