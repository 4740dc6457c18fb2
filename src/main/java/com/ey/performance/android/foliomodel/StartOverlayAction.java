/*
 * Action with a stop-at-end flag that defaults to false.
 */
package com.ey.performance.android.foliomodel;

public final class StartOverlayAction extends OverlayAction {
    public boolean stopAtEnd = false;
}
