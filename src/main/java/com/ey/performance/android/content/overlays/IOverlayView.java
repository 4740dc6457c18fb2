package com.ey.performance.android.content.overlays;

import com.ey.performance.android.content.IContent;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.model.Article;

/**
 * Represents an overlay view.
 */
public interface IOverlayView extends IContent
{
	/**
	 * Gets the overlay data associated with this overlay
	 *
	 * @return The overlay data
	 */
	Overlay getData();

	/**
	 * Gets the article that owns this overlay
	 *
	 * @return The article that owns this overlay
	 */
	Article getArticle();
}
