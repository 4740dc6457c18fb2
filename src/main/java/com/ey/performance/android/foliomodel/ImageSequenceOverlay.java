/*
 * Image sequence overlay model with per-orientation frame lists, a frame rate defaulting to 16,
 * and interaction, auto-play and looping settings.
 */
package com.ey.performance.android.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;
    public List<Asset> landscapeAssets;
    public List<Asset> portraitAssets;
    public float framesPerSecond = 16;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    /**
     * Unlike BaseOverlayAction, whose loop count defaults to one, this loop count starts at zero.
     */
    public int loopCount = 0;
    public boolean autoPlayStopAtLast = false;
    public boolean reverseImageOrder = false;

    public ImageSequenceOverlay(String id)
    {
        super(id);
    }
}
