package com.ey.performance.android.foliomodel.parser;

/**
 * Contains the asset renditions for an article (image) overlay that has an interactive content, and/or a scrubber.
 *
 */
class ContentStackAsset {
    // Make everything public - data structure class

    public AssetRendition thumbnail;

    /**
     * Any of the three renditions may stay null; none is created here.
     */
    public AssetRendition content;

    public AssetRendition scrubber;
}
