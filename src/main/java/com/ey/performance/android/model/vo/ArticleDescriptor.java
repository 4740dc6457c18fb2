/*
 * Holds the metadata of one article as public fields. Each field starts as null, so an unset value
 * can be told apart from zero or false. Because the class is Serializable, any non-null field
 * value must itself be serializable, or Java serialization of the whole descriptor fails.
 */
package com.ey.performance.android.model.vo;

import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.foliomodel.Tile;
import com.ey.performance.android.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * No field is validated or kept consistent with another; readers must null-check each value before
 * use.
 */
public class ArticleDescriptor implements Serializable {
	public String id = null;
	public String serverId = null;
	public Integer serverVersion = null;
	public Long downloadSize = null;
	public Long uncompressedSize = null;
	public String md5 = null;
	public String section = null;
	public DownloadPriority downloadPriority = null;  // "low", "medium", "high", or n/a (null)
	/**
	 * Page counts, tiles, layout policy and smooth scrolling are held separately for portrait and
	 * landscape, and nothing here keeps the two sets in step.
	 */
	public Integer portraitPages = null;
	public Integer landscapePages = null;
	public List<Tile> portraitTiles = null;
	public List<Tile> landscapeTiles = null;
	public LayoutType portraitLayoutPolicy = null;
	public SupportedOrientations orientations = null;
	public Boolean isPortraitSmoothscrolling = null;
	public LayoutType landscapeLayoutPolicy = null;
	public Boolean isLandscapeSmoothscrolling = null;
	public String title = null;
	public String description = null;
	public String author = null;
	public String kicker = null;
	public Boolean hasPhoto = null;
	public Boolean hasVideo = null;
	public Boolean hasAudio = null;
	public Boolean hasSlideshow = null;
	public Boolean isAdvertisement = null;
	public Boolean hideFromToc = null;
	public TargetDimension targetDimensions = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public String portraitThumbnail = null;
	public String landscapeThumbnail = null;
	public String tocThumbnail = null;
	public Date lastUpdated = null;
	public Boolean alwaysDisplayOverlays = null;
	public Boolean enableZooming = null;
	/**
	 * These collections are null rather than empty until assigned, so a reader must check them
	 * before iterating.
	 */
	public ArrayList<String> tags = null;
	public ArrayList<String> intents = null;
	public HashMap<String, String> otherMetadata = null;
	public Integer index = null;
	public File root = null;
	
    public Boolean isTrustedContent = null;


}
