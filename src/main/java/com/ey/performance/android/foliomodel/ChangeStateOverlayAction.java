/*
 * Action naming the state for its target; state starts null.
 */
package com.ey.performance.android.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction {
    public ChangeStateOverlayAction()
    {
    }

    public String state;
}
