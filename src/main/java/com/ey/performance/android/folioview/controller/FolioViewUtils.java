/*
 * Chooses the portrait or landscape variant of orientation-dependent values for a folio or its
 * articles, such as bounds, tiles, page counts, layout policy and sizes. Each article helper gets
 * its orientation from the article's folio through getCurrentFolioOrientation, so an article never
 * has an orientation apart from its folio. The device is asked only when the folio supports both
 * orientations, which needs the static DeviceUtils field to be set by static injection first.
 */
package com.ey.performance.android.folioview.controller;

import android.graphics.Rect;

import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.HtmlAsset;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.foliomodel.Tile;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {
	
	@Inject static DeviceUtils _deviceUtils;
	
	@Inject
	public FolioViewUtils()
	{
	}
	

	public Orientation getCurrentFolioOrientation(Folio folio) {
		// Starts as portrait, so any supported-orientations value other than BOTH or
		// LANDSCAPE_ONLY gives portrait.
		Orientation folioOrientation = Orientation.PORTRAIT;
		if(folio.getSupportedOrientations() == SupportedOrientations.BOTH)
		{
			// Only here does the result follow device rotation.
			folioOrientation = _deviceUtils.getCurrentOrientation();
		}
		else if(folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY)
		{
			folioOrientation = Orientation.LANDSCAPE;
		}
		return folioOrientation;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation)
	{
		// Any orientation other than PORTRAIT, null included, takes the landscape bounds.
		if(orientation == Orientation.PORTRAIT)
		{
			return overlay.portraitBounds;
		}
		else
		{
			return overlay.landscapeBounds;
		}
	}
	
	public Rect getCurrentOverlayBounds(Overlay overlay, Article a)
	{
		return getCurrentOverlayBounds(overlay, getArticleOrientation(a));
	}
	
	public Orientation getArticleOrientation(Article article)
	{
		Folio folio = article.getFolio();
		return getCurrentFolioOrientation(folio); 
	}
	
	public boolean articleIsPortrait(Article article)
	{
		return getArticleOrientation(article) == Orientation.PORTRAIT;
	}
	
	public Dimension getCurrentFolioDimensions(Folio folio){
		TargetDimension originalDimension = folio.getTargetDimensions();
		// Portrait passes the narrow dimension first and landscape the wide one first, so a narrow
		// 768 and wide 1024 give (768, 1024) in portrait and (1024, 768) in landscape.
		return (getCurrentFolioOrientation(folio) == Orientation.PORTRAIT ? 
				new Dimension(originalDimension.narrowDimension, originalDimension.wideDimension) :
				new Dimension(originalDimension.wideDimension, originalDimension.narrowDimension));
	}
	
	public List<Tile> getCurrentArticleTiles(Article a)
	{
		return articleIsPortrait(a) ? a.getPortraitTiles() : a.getLandscapeTiles();
	}
	
	public int getCurrentArticleNumberOfPages(Article a)
	{
		if(articleIsPortrait(a))
		{
			int articleNumberOfPages =  a.getPortraitPages();
			
			// A stored count of -1 falls back to the tile count; if the tiles are also null, -1 is
			// returned unchanged.
			if(articleNumberOfPages == -1)
			{
				List<Tile> tiles = a.getPortraitTiles();
				if(tiles != null)
				{
					articleNumberOfPages = tiles.size();
				}
			}
			return articleNumberOfPages;
		}
		else
		{
			int articleNumberOfPages = a.getLandscapePages();
			// Same -1 fallback as portrait, using the landscape tiles.
			if(articleNumberOfPages == -1)
			{
				List<Tile> tiles = a.getLandscapeTiles();
				if(tiles != null)
				{
					articleNumberOfPages = tiles.size();
				}
			}
			return articleNumberOfPages;
		}
	}
	
	public LayoutType getCurrentArticleLayoutPolicy(Article a)
	{
		// FolioBackStackManager uses this to decide whether to track an article's horizontal
		// scroll position and, when no policy comes back, records nothing.
		return articleIsPortrait(a) ? a.getPortraitLayoutPolicy() : a.getLandscapeLayoutPolicy();
	}
	
	public boolean isCurrentArticleSmoothscrolling(Article a)
	{
		return articleIsPortrait(a) ? a.isPortraitSmoothscrolling() : a.isLandscapeSmoothscrolling();
	}
	
	public Dimension getCurrentArticleDimensions(Article article){
		// Same narrow and wide swap as the folio dimensions, but read from the article's own
		// target dimensions.
		TargetDimension originalDimension = article.getTargetDimensions();
		return (articleIsPortrait(article) ? 
				new Dimension(
						originalDimension.narrowDimension, originalDimension.wideDimension) :
				new Dimension(
						originalDimension.wideDimension, originalDimension.narrowDimension)
				);
	}	
	
	public boolean isCurrentArticleHTML(Article a) {
		// True once any tile of the current orientation holds HtmlAsset content; null or empty
		// tile lists give false.
		List<Tile> tileList =  getCurrentArticleTiles(a);
		if(tileList != null)
		{
			for(Tile t : tileList)
			{
				if(t.content instanceof HtmlAsset)
				{
					return true;
				}
			}
		}
		return false;
	}
}
