/*
 * Plain record for a content stack's parsed metadata, built on FolioDescriptor, whose public
 * fields are read and written directly with no accessors. Text fields start as empty strings and
 * tags, intents and otherMetadata start empty, while toc, contentId, subFolio, lastUpdated and the
 * four orientation lists stay null until assigned. Overlays and assets are kept in separate
 * portrait and landscape lists.
 */
package com.ey.performance.android.foliomodel.parser;

import android.net.Uri;

import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Represents the metadata of a content stack
 *
 */
class ContentStack extends FolioDescriptor {

    private static final long serialVersionUID = 1L;

    public Uri toc;

    public String contentId;

    public String title = "";

    public String description = "";

    public String author = "";

    public String kicker = "";

    public ArrayList<String> tags = new ArrayList<>();

    public ArrayList<String> intents = new ArrayList<>();

    public boolean hasPhoto = false;

    public boolean hasVideo = false;

    public boolean hasAudio = false;

    public boolean hasSlideshow = false;

    public boolean isAdvertisement = false;

    public boolean hideFromToc = false;

    public HashMap<String, String> otherMetadata = new HashMap<>();

    public String section = "";

    /**
     * Unless set otherwise, the layout is VERTICAL and smooth scrolling applies to no orientation.
     */
    public LayoutType layout = LayoutType.VERTICAL;

    public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;

    public String subFolio;

    public boolean alwaysDisplayOverlays = true;

    public boolean enableZooming = false;

    /**
     * Unlike tags and intents, these four orientation lists start null, so a caller must check
     * them before iterating.
     */
    public List<Overlay> portraitOverlays;

    public List<Overlay> landscapeOverlays;

    public List<ContentStackAsset> portraitAssets;

    public List<ContentStackAsset> landscapeAssets;

    public boolean isTrustedContent = false;

    public Date lastUpdated;
}
