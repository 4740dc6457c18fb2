package com.ey.performance.android.foliomodel.parser;

import com.ey.performance.android.foliomodel.Dimension;

/**
 * These represent source assets for an overlay. e.g. images, pdf, etc.
 *
 */
class OverlayAsset {
    // Make everything public - data structure class

    public String id;

    public String tag;

    public String source;

    /**
     * Treated as a raster asset unless the type is assigned.
     */
    public AssetType type = AssetType.RASTER;

    public Dimension size;

    public boolean isLandscape = false;
}
