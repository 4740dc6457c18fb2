/*
 * Holds the parsed settings of a slideshow overlay: cross-fade, auto-start, looping, reversal and
 * tap or swipe control. It also keeps a layout and an asset map for each orientation. A Layout
 * holds the display bounds and its buttons, and each button stores its bounds, a stop flag and
 * default, selected and target ids.
 */
package com.ey.performance.android.foliomodel.parser;

import android.graphics.Rect;

import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Contains information and content for a slideshow Overlay.
 *
 */
class SlideshowOverlay extends Overlay {

    static final class Layout {
        public Rect displayBounds;

        public List<Button> buttons;
    }

    static final class Button {
        public Rect bounds;

        public boolean stopEnabled;

        public String defaultId;

        public String selectedId;

        public String targetId;
    }

    public boolean crossFadeImages = true;

    public float crossFadeImageDelay = 0.5f;

    public boolean defaultSelected = true;

    public boolean autoStart = false;

    public float autoStartDelay = 0f;

    public int loopCount = -1;

    public boolean reverseImageOrder = false;

    public boolean tapEnabled = true;

    public boolean swipeEnabled = true;

    public boolean swipeStop = false;

    public float autoTransitionDuration = 2f;

    public boolean autoPlayStopAtLast = false;

    public Layout portraitLayout;

    public Layout landscapeLayout;

    /**
     * LinkedHashMap iterates in insertion order, so assets come out in the order they were put in;
     * both maps and both layouts start null.
     */
    public LinkedHashMap<String, Asset> portraitAssets;

    public LinkedHashMap<String, Asset> landscapeAssets;

    public SlideshowOverlay(String id) {
        super(id);
    }
}
