package com.ey.performance.android.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction {
    public boolean reverseDirection = false;   // reverse the player direction
    public boolean toggle = false;
    public boolean stopAtEnd = false;
    public int delayInMs = 2000;               // default delay for slideshow move
    /**
     * Defaults to zero, so state changes take no transition time.
     */
    public int stateTransitionDurationInMs = 0;
}
