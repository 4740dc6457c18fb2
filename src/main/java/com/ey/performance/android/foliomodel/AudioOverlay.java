/*
 * Audio overlay model: a source URI, play and pause button asset lists per orientation, and
 * auto-start and background playback settings.
 */
package com.ey.performance.android.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
    public Uri uri;
    /**
     * These asset lists start null until assigned.
     */
    public List<Asset> portraitPlayAssets;
    public List<Asset> landscapePlayAssets;
    public List<Asset> portraitPauseAssets;
    public List<Asset> landscapePauseAssets;
    public boolean autoStart = false;
    public boolean continuePlayingInBackground = false;
    public int autoStartDelay = 0;

    public AudioOverlay(String id)
    {
        super(id);
    }
}
