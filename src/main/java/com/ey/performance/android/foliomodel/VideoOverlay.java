package com.ey.performance.android.foliomodel;

import android.net.Uri;

/**
 * Contains information about the source video for a VideoOverlay, and how that video should be played.
 *
 */
public class VideoOverlay extends Overlay {

    /**
     * The constructor sets only the id; the rest keep these defaults until assigned: play in
     * context, no autostart, hidden after playing, pausable.
     */
    public Uri uri;
    public boolean playInContext = true;
    public boolean showControlsByDefault = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean hideWhenFinishedPlaying = true;
    public boolean allowPause = true;

    /**
     * Constructor.
     *
     * @param id
     *            The overlay identifier.
     */
    public VideoOverlay(String id) {
        super(id);
    }

}
