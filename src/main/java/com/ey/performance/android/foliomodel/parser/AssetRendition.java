package com.ey.performance.android.foliomodel.parser;

import android.net.Uri;

import com.ey.performance.android.foliomodel.Dimension;

/**
 * Contains information about an asset rendition
 *
 */
class AssetRendition {
    // Make everything public - data structure class

    /** Size in pixels of the rendition */
    public Dimension size;

    /**
     * There is no constructor, so source, type and size stay null until assigned.
     */
    public Uri source;

    public AssetType type;

    /** TRUE if the asset includes overlays. */
    public boolean includesOverlays = false;

    public boolean paginated = false;
}
