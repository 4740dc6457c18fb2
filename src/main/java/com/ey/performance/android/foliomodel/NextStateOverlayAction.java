/*
 * Action stepping its target to an adjacent state, forward or backward as the constructor flag
 * says, optionally stopping at the end.
 */
package com.ey.performance.android.foliomodel;

public final class NextStateOverlayAction extends OverlayAction {
    public boolean isForwardDirection;

    public NextStateOverlayAction(boolean forwardDirection)
    {
        isForwardDirection = forwardDirection;
    }

    public boolean stopAtEnd = false;
}
