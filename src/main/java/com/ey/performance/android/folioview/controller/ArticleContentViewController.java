/*
 * Displays one article's tiles and overlays inside a ScrollView2D, creating a page's content views
 * only when a window location asks for it and removing them once the page holds no location.
 * Window-location methods share _pageAtLocation and need a pass order: updateWindowSize fills it,
 * then onLifecycleUpdateStarting, addMemoryEstimate and setContentLifecycle read it. Scroll state
 * flows both ways through the article. onScrollChanged writes a ScrollPosition with this
 * controller as sender. The article's signal handler moves the view only for positions from other
 * senders. After focus or lifecycle changes, updateFocus moves focus to the in-view content of the
 * focus page.
 */
package com.ey.performance.android.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.AnalyticsFolioController;
import com.ey.performance.android.content.ContentFactory;
import com.ey.performance.android.content.IContent;
import com.ey.performance.android.content.MemoryManager;
import com.ey.performance.android.content.OnImmediateScreenChangeListener;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.content.overlays.IOverlayDataStore;
import com.ey.performance.android.content.overlays.OverlayFactory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.Tile;
import com.ey.performance.android.folioview.view.ScrollView2D;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.model.ScrollPosition;
import com.ey.performance.android.signal.ChangeSignalMessage;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows the pages (tiles and their overlays) of one article in a scroll view that pages along the article's layout,
 * keeps it at the article's scroll position, and gives each page the window location and lifecycle that the folio
 * controller assigns. Page content exists only while the page holds a window location.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore {

	/** Largest zoom of a page, relative to its fitted scale. */
	private static final float MAX_ZOOM = 4f;

	/**
	 * Every injected field is filled by the application graph on the constructor's first line,
	 * before anything else in the constructor reads it.
	 */
	@Inject
	ViewFactory _viewFactory;

	@Inject
	ContentFactory _contentFactory;

	@Inject
	OverlayFactory _overlayFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	MemoryManager _memoryManager;

	@Inject
	AnalyticsFolioController _analyticsFolioController;

	private final Article _article;
	private final Context _context;
	private final ScrollView2D _scrollView;
	/** Content of each page that holds a window location, by page index; overlays follow their first page. */
	private final SparseArray<List<IContent>> _pages = new SparseArray<List<IContent>>();
	/** Page at each window location by ordinal for the current pass, -1 for none. */
	private final int[] _pageAtLocation = new int[WindowLocation.values().length];
	/**
	 * Output array handed to the window request on every updateWindowSize call.
	 */
	private final int[] _range = new int[2];
	/**
	 * Kept across page removals, so an overlay created again for a returning page can retrieve
	 * what it stored earlier.
	 */
	private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();
	/**
	 * Compared by reference in updateContent; only a different list object triggers a new layout.
	 */
	private List<Tile> _tiles;
	private boolean _horizontal;
	/**
	 * Page extent along the scrolling axis in unscaled units; onScrollChanged uses it to find how
	 * far the visible area reaches.
	 */
	private int _pageSize;
	private boolean _visibleToUser;

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			ScrollPosition position = message.getNewValue();
			// A forced reset also restores the default scale and invalidates lifecycle windows,
			// even when the focus page is unchanged.
			boolean reset = position.getOptions() == ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE;
			// Positions this controller reported come from the view itself, so the view is not moved back.
			if (message.getSender() != ArticleContentViewController.this) {
				if (reset) {
					_scrollView.setScaleToDefault();
				}
				_scrollView.finishAnimation();
				// The position asked for: resetting the scale has reported the view's own position to the article.
				_scrollView.scrollToScaledPosition(_horizontal ? position.getOffset() : 0, _horizontal ? 0 : position.getOffset());
			}
			// Scrolling within the same focus page only refreshes focus below; a new focus page or
			// a forced reset also invalidates the memory manager's lifecycle windows.
			if (reset || message.getOldValue().getFocusIndex() != position.getFocusIndex()) {
				_memoryManager.onLifecycleWindowsInvalidated();
			}
			updateFocus();
		}
	};

	ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale,
			Dimension scaleHtmlArticlesToFillDimension) {
		// Must run first, because _folioViewUtils and _viewFactory are read on the following
		// lines.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_context = context;
		_visibleToUser = visibleToUser;

		boolean html = _folioViewUtils.isCurrentArticleHTML(article);
		// The HTML scale fits the whole page into the target: a 1024x768 target and a 768x1024
		// page give min(1.333, 0.75) = 0.75.
		if (html && scaleHtmlArticlesToFillDimension != null) {
			Dimension page = _folioViewUtils.getCurrentArticleDimensions(article);
			scale = Math.min((float) scaleHtmlArticlesToFillDimension.width / page.width,
					(float) scaleHtmlArticlesToFillDimension.height / page.height);
		}

		// Web pages zoom themselves; other pages zoom in the scroll view.
		_scrollView = _viewFactory.createScrollView(context);
		_scrollView.addScrollListener(this);
		_scrollView.setScalingFactor(scale, scale, null, true);
		// Zoom limits are relative to the fitted scale, so a non-HTML page zooms from 1x to 4x,
		// while an HTML page stays at 1x.
		_scrollView.setScalingLimits(1f, html ? 1f : MAX_ZOOM, 1f, true);
		_scrollView.setScalingEnabled(!html);
		_scrollView.setDoubletapEnabled(!html);

		// Lays out and scrolls before subscribing, so the first position the view takes comes from
		// the article, not from a signal.
		updateContent();
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
	}

	public View getView() {
		return _scrollView;
	}

	/**
	 * Lays out the scroll view for the article's current tiles; a new tile list drops the content of the old one.
	 */
	void updateContent() {
		// On the first call _tiles is null, so any returned list is laid out. After that, only a
		// new list object drops the existing pages.
		List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
		if (tiles != _tiles) {
			removePages();
			_tiles = tiles;
			Dimension page = _folioViewUtils.getCurrentArticleDimensions(_article);
			_horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
			_pageSize = _horizontal ? page.width : page.height;
			// The content length is the farthest tile edge along the axis. For example, horizontal
			// tiles with right edges 1024, 2048 and 3072 on a 1024-wide page give a width factor
			// of 3072/1024 = 3.
			int end = 0;
			for (Tile tile : _tiles) {
				end = Math.max(end, _horizontal ? tile.bounds.right : tile.bounds.bottom);
			}
			// Horizontal articles snap horizontally. Vertical articles snap vertically unless they
			// scroll smoothly, in which case snapping is off.
			ScrollView2D.SnappingType snapping = _horizontal ? ScrollView2D.SnappingType.HORIZONTAL_ONLY
					: _folioViewUtils.isCurrentArticleSmoothscrolling(_article) ? ScrollView2D.SnappingType.NONE : ScrollView2D.SnappingType.VERTICAL_ONLY;
			_scrollView.setDimensionsOfScrollableContent(snapping, page.width, _horizontal ? (float) end / page.width : 1f,
					page.height, _horizontal ? 1f : (float) end / page.height);
		}
		// Runs even when the tiles are unchanged, so the view is realigned to the article's stored
		// offset.
		scrollToArticlePosition();
	}

	/**
	 * After this, enableController restores the subscription and the offset, but pages return only
	 * through later addMemoryEstimate or setContentLifecycle calls.
	 */
	void removeContentAndDisableController() {
		_article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
		removePages();
	}

	void enableController() {
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
		scrollToArticlePosition();
	}

	/**
	 * Refocusing here lets the focus page gain or lose focus as soon as the article's visibility
	 * changes.
	 */
	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		_visibleToUser = visibleToUser;
		updateFocus();
	}

	/**
	 * Only pages from the first to the last visible index that already have content are told; a
	 * visible page with no content is skipped.
	 */
	void setImmediateVisibility(boolean visibleToUser) {
		ScrollPosition position = _article.getScrollPosition();
		for (int page = position.getFirstIndex(); page <= position.getLastIndex(); page++) {
			List<IContent> contents = _pages.get(page);
			for (int i = 0; contents != null && i < contents.size(); i++) {
				if (contents.get(i) instanceof OnImmediateScreenChangeListener) {
					OnImmediateScreenChangeListener listener = (OnImmediateScreenChangeListener) contents.get(i);
					if (visibleToUser) {
						listener.onImmediateScreenEnter();
					} else {
						listener.onImmediateScreenExit();
					}
				}
			}
		}
	}

	/**
	 * Pages that lost their window location in this pass leave.
	 */
	void onLifecycleUpdateStarting() {
		// Walks backwards because removePage deletes entries from _pages, which would shift the
		// indices still to be visited.
		for (int i = _pages.size() - 1; i >= 0; i--) {
			int page = _pages.keyAt(i);
			boolean held = false;
			for (int location : _pageAtLocation) {
				held |= location == page;
			}
			if (!held) {
				removePage(page);
			}
		}
	}

	/**
	 * Claims the locations of the request that fall on pages along the article's axis around its focus page.
	 */
	void updateWindowSize(WindowSize request) {
		// The slice is bounded to the article's pages, from 0 to the last tile index, around the
		// clamped focus page.
		int focus = focusPage();
		if (_horizontal) {
			request.unconsumeAroundHorizontalSlice(_range, focus, 0, _tiles.size() - 1);
		} else {
			request.unconsumeAroundVerticalSlice(_range, focus, 0, _tiles.size() - 1);
		}
		int center = request.getCenterLocation().getDistanceFromInView();
		for (WindowLocation location : WindowLocation.values()) {
			// Pages are mapped by distance from the center location. With focus page 5, a center
			// distance of 2 and a location distance of 3, that location maps to page 6. Locations
			// the request does not grant get -1, so later calls skip them.
			_pageAtLocation[location.ordinal()] = request.get(location) ? focus + location.getDistanceFromInView() - center : -1;
		}
	}

	/**
	 * Calling pageContent here creates the page's views on first estimate. The method returns
	 * false as soon as the memory manager refuses one item, and the page's later items are not
	 * offered.
	 */
	boolean addMemoryEstimate(WindowLocation location) {
		int page = _pageAtLocation[location.ordinal()];
		if (page >= 0) {
			for (IContent content : pageContent(page)) {
				if (!_memoryManager.addContent(content, location, location.getLifecycleState())) {
					return false;
				}
			}
		}
		return true;
	}

	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycle) {
		int page = _pageAtLocation[location.ordinal()];
		if (page < 0) {
			return;
		}
		// IN_VIEW fires only on entering view, while NEAR, FAR and OUTSIDE are re-sent on every
		// call with the location's sub-priority. Any other state makes the content exit far.
		for (IContent content : pageContent(page)) {
			IContentLifecycle delegate = content.getLifecycleDelegate();
			switch (lifecycle) {
				case IN_VIEW:
					if (delegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
						delegate.onInView();
					}
					break;
				case NEAR:
					delegate.onNear(location.getSubPriorityWithinWindow(), location);
					break;
				case FAR:
					delegate.onFar(location.getSubPriorityWithinWindow(), location);
					break;
				case OUTSIDE:
					delegate.onOutside();
					break;
				default:
					delegate.onExitFar();
					break;
			}
		}
		// Focus depends on the IN_VIEW state just set, so it is recomputed after the delegates
		// change.
		updateFocus();
	}

	void setContentScaleToDefault() {
		_scrollView.setScaleToDefault();
	}

	@Override
	public void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY) {
		// Worked example: page size 1024 and zoom 2 give an extent of 512. At offset 1000, with
		// tile starts 0, 1024 and 2048, the first page is pageAt(1000) = 0, the last is
		// pageAt(1511) = 1 and the focus is pageAt(1256) = 1.
		int offset = _horizontal ? x : y;
		// Zoomed in, the view shows that part of a page.
		int extent = Math.round(_pageSize / _scrollView.getZoom());
		// Passing this as sender makes _positionChangedHandler skip moving the view back, while it
		// still refreshes focus.
		_article.setScrollPosition(new ScrollPosition(offset, pageAt(offset), pageAt(offset + extent - 1), pageAt(offset + extent / 2)),
				this, false);
	}

	@Override
	public void storeDataForOverlay(Overlay overlay, Object data) {
		_overlayData.put(overlay, data);
	}

	@Override
	public Object retrieveDataForOverlay(Overlay overlay) {
		return _overlayData.get(overlay);
	}

	private void scrollToArticlePosition() {
		int offset = _article.getScrollPosition().getOffset();
		_scrollView.scrollToScaledPosition(_horizontal ? offset : 0, _horizontal ? 0 : offset);
	}

	private int focusPage() {
		// Clamps the article's focus index to the tile range. An index of 7 with five tiles gives
		// 4, and a negative index gives 0.
		return Math.max(0, Math.min(_tiles.size() - 1, _article.getScrollPosition().getFocusIndex()));
	}

	/** The last page starting at or before the position, in unscaled article units. */
	private int pageAt(int position) {
		// Scans every tile, without relying on tile order. It returns 0 when no tile starts at or
		// before the position.
		int page = 0;
		for (int i = 0; i < _tiles.size(); i++) {
			if ((_horizontal ? _tiles.get(i).bounds.left : _tiles.get(i).bounds.top) <= position) {
				page = i;
			}
		}
		return page;
	}

	/**
	 * Only the focus page of the focus article is focused, once it is in view.
	 */
	private void updateFocus() {
		int focus = focusPage();
		for (int i = 0; i < _pages.size(); i++) {
			for (IContent content : _pages.valueAt(i)) {
				IContentLifecycle delegate = content.getLifecycleDelegate();
				boolean focused = _visibleToUser && _pages.keyAt(i) == focus
						&& delegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
				if (focused && !delegate.isFocused()) {
					delegate.onFocus();
					// Only the page's first item reports analytics. This is the tile content
					// unless the factory returned none for the tile, in which case it is the first
					// placed overlay.
					if (content == _pages.valueAt(i).get(0)) {
						_analyticsFolioController.updateAnalyticsContentInformation(_article, _folioViewUtils.isCurrentArticleHTML(_article), content);
					}
				} else if (!focused && delegate.isFocused()) {
					delegate.onUnfocus();
				}
			}
		}
	}

	/**
	 * The page's content, created on first use: the tile below, the overlays first listed by this tile above.
	 */
	private List<IContent> pageContent(int page) {
		List<IContent> contents = _pages.get(page);
		if (contents == null) {
			contents = new ArrayList<IContent>();
			_pages.put(page, contents);
			Tile tile = _tiles.get(page);
			// Index 0 puts the tile beneath every view already in the scroll view.
			place(contents, _contentFactory.contentForTile(_article, tile, _context), tile.bounds, 0);
			Orientation orientation = _folioViewUtils.getArticleOrientation(_article);
			for (Overlay overlay : tile.overlays) {
				// An overlay listed by several tiles is created only on the first tile that lists
				// it. This keeps it from being added twice, but it is missing while that first
				// page has no content.
				int first = 0;
				while (!_tiles.get(first).overlays.contains(overlay)) {
					first++;
				}
				if (first == page) {
					// Index -1 appends the overlay on top of the views already present.
					place(contents, _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation),
							_folioViewUtils.getCurrentOverlayBounds(overlay, orientation), -1);
				}
			}
		}
		return contents;
	}

	private void place(List<IContent> contents, IContent content, Rect bounds, int index) {
		// Null content or bounds are skipped without error, so a page's list may be shorter than
		// its tile and overlays, or even empty.
		if (content != null && bounds != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
			params.leftMargin = bounds.left;
			params.topMargin = bounds.top;
			_scrollView.addView(content.getView(), index, params);
			contents.add(content);
		}
	}

	private void removePage(int page) {
		for (IContent content : _pages.get(page)) {
			IContentLifecycle delegate = content.getLifecycleDelegate();
			// Focused content is unfocused before it exits far and its view is removed.
			if (delegate.isFocused()) {
				delegate.onUnfocus();
			}
			delegate.onExitFar();
			_scrollView.removeView(content.getView());
		}
		_pages.remove(page);
	}

	private void removePages() {
		// Always removes the first key until none remain, because removePage changes the indices.
		while (_pages.size() > 0) {
			removePage(_pages.keyAt(0));
		}
	}
}
