/*
 * Action carrying a duration in milliseconds, defaulting to zero.
 */
package com.ey.performance.android.foliomodel;

public final class SleepOverlayAction extends OverlayAction {
    public int timeInMs = 0;
}
