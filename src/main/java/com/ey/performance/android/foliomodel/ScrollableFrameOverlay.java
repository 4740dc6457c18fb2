package com.ey.performance.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A scrollable frame overlay holds a set of child overlays and defines the scrollable bounds within which they scroll.</p>
 */
public class ScrollableFrameOverlay extends BindableOverlay {
    /**
     * Constructs a ScrollableFrameOverlay.
     * @param id The id of the overlay.
     */
    public ScrollableFrameOverlay(String id)
    {
        super(id);
        // Indicators default to on and both scroll axes to off. The scrollable bounds stay null
        // until set.
        showScrollIndicators = true;
        allowVerticalScroll = false;
        allowHorizontalScroll = false;
        portraitScrollableBounds = null;
        landscapeScrollableBounds = null;
        portraitChildren = new ArrayList<Overlay>();
        landscapeChildren = new ArrayList<Overlay>();
    }

    public boolean showScrollIndicators;
    public boolean allowVerticalScroll;
    public boolean allowHorizontalScroll;
    public Rect portraitScrollableBounds;
    public Rect landscapeScrollableBounds;
    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;

    /**
     * Left null here; nothing in this class fills the grids from the child lists.
     */
    public Overlay[][][] portraitOverlayChunkGrid;
    public Overlay[][][] landscapeOverlayChunkGrid;
}
