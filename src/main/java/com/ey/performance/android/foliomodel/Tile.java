package com.ey.performance.android.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a content tile.
 */
public class Tile {
	
	/**
	 * Only the overlays list is guaranteed non-null. The assets and bounds are stored as given and
	 * may be null.
	 */
	public Tile(int index, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
		
		// The fields are final, so a tile's content and position cannot be reassigned after
		// construction; the Rect itself stays mutable.
		this.index = index;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;

	}
	
	/**
     * Gets the zero-relative index of this tile.
     */
	public final int index;
	
	 /**
     * Gets the Asset for this tile.
     */
	public final Asset content;
	
	/**
     * Gets the rectangle that defines the location and size of this tile.
     */
	public final Rect bounds;
	
	/**
     * Gets the Asset for this tile as it appears in the browse layout.
     */
	public final Asset browseThumbnail;
	
	/**
     * Gets the Asset for this tile as it appears in the scrubber.
     */
	public final Asset scrubberThumbnail;
	
	/**
     * Gets the list of Overlays that are specific to this tile (may be empty, but never null).
     */
	public final List<Overlay> overlays = new ArrayList<Overlay>();
	 	
}
