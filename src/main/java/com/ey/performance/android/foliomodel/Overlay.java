package com.ey.performance.android.foliomodel;

import android.graphics.Rect;

/**
 * Base class for all overlay types in the OverlayModel.
 */
public abstract class Overlay {
    protected Overlay(String id)
    {
        this.id = id;
    }

    /**
     * Public and mutable; both bounds start null until set for each orientation.
     */
    public String id;
    public Rect portraitBounds;
    public Rect landscapeBounds;
    public String contentDescriptionForAutomation;
}
