/*
 * Action carrying a property name and value as strings for its target.
 */
package com.ey.performance.android.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction {
    public String propertyName;
    public String propertyValue;
}
