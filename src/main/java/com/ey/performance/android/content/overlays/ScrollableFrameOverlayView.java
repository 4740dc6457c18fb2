/*
 * Shows a scrollable frame overlay as a 2D scroll view whose content is divided into
 * viewport-sized chunks, each chunk holding the child overlays found in a per-orientation grid.
 * Scroll callbacks track which chunks are visible and a "focus" chunk. The focus only moves when
 * it leaves the visible range. Child views are created lazily through the overlay factory and
 * positioned relative to the scrollable bounds. Each child is then given an in-view, near, far or
 * outside lifecycle state from its chunk distance to the focus, using ring sizes chosen by this
 * overlay's own lifecycle state. Children too far away are removed. The class also stores
 * per-child data, forwards focus and screen-enter events, and sums children's memory estimates.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.overlays.ITrackableOverlay;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.OnImmediateScreenChangeListener;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegate;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.ScrollableFrameOverlay;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.folioview.view.ScrollView2D;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScrollableFrameOverlayView implements ITrackableOverlay, OnImmediateScreenChangeListener, IOverlayDataStore,
    IOverlayView, ScrollView2D.ScrollListener {
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    FolioViewUtils _folioViewUtils;

    /**
     * Data saved by child overlays through the IOverlayDataStore methods, keyed by overlay; it is
     * cleared whenever this overlay loses focus.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();
    /**
     * Children in the currently visible chunks that were sent onInView; a subset of _addedContent
     * kept by loadVisibleContent and removeAndUnloadOverlay.
     */
    private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<Overlay, IOverlayView>();
    /**
     * Every child view currently added to the scroll content; not final because
     * loadDisplayedContent replaces it with the map of children it decided to keep.
     */
    private Map<Overlay, IOverlayView> _addedContent = new HashMap<Overlay, IOverlayView>();

    /**
     * Rounded-up number of chunks across and down; these bound the first and second grid indexes
     * when scanning around the focus chunk.
     */
    private final int _horizontalChunkCount;
    private final int _verticalChunkCount;

    /**
     * Chunk from which window distances are measured; -1 until the first onScrollChanged call made
     * by the constructor.
     */
    private int _horizontalFocusChunkIndex = -1;
    private int _verticalFocusChunkIndex = -1;

    /**
     * Last seen visible chunk range; the -1 start makes the constructor's first onScrollChanged
     * see any non-negative range as a change.
     */
    private int _leftChunkIndex = -1;
    private int _rightChunkIndex = -1;
    private int _topChunkIndex = -1;
    private int _bottomChunkIndex = -1;

    /**
     * Ring sizes currently applied to children, set by this overlay's own lifecycle callbacks
     * through setWindowSize.
     */
    private Window _window = Window.OUTSIDE;
    private final Article _article;
    private final Context _context;
    private final ScrollableFrameOverlay _overlay;
    private final OverlayTracker _tracker;
    private final Orientation _orientation;
    private final Rect _scrollableBounds;
    /**
     * Indexed as [horizontal chunk][vertical chunk]; the same overlay can appear in several cells,
     * which is why every scan checks for duplicates.
     */
    private final Overlay[][][] _overlayChunkGrid;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ScrollView2D _scrollView;

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay,
        Orientation orientation, final SignalFactory signalFactory) {
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Injection must happen here, before _viewFactory and _folioViewUtils are used later in
        // this constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _overlay = overlay;
        _tracker = new OverlayTracker(_overlay, _article, OverlayType.SCROLLABLE_FRAME);
        _orientation = orientation;

        // Bounds and grid are fixed per orientation for the life of this object; any orientation
        // other than landscape or portrait is rejected.
        if (_orientation == Orientation.LANDSCAPE) {
            _scrollableBounds = _overlay.landscapeScrollableBounds;
            _overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
        } else if (_orientation == Orientation.PORTRAIT) {
            _scrollableBounds = _overlay.portraitScrollableBounds;
            _overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + _orientation);
        }

        // Each state change of this overlay sets the matching Window, which reloads visible and
        // displayed children with new ring sizes.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override public void onInView() {
                super.onInView();

                _tracker.trackView();
                setWindowSize(Window.IN_VIEW);
            }

            @Override public void onNear(int distanceFromInView, WindowLocation newLocation) {
                // The state is read before super.onNear because super changes it; leaving IN_VIEW
                // re-snapshots the chunk indexes from the current viewport before the reload.
                IContentLifecycle.LifecycleState previous = getLifecycleState();
                super.onNear(distanceFromInView, newLocation);

                if (previous == IContentLifecycle.LifecycleState.IN_VIEW) {
                    resetChunkIndexes();
                }

                setWindowSize(Window.NEAR);
            }

            @Override public void onFar(int distanceFromInView, WindowLocation newLocation) {
                super.onFar(distanceFromInView, newLocation);

                setWindowSize(Window.FAR);
            }

            @Override public void onOutside() {
                super.onOutside();

                setWindowSize(Window.OUTSIDE);
            }

            @Override public void onExitFar() {
                super.onExitFar();

                // Keys are copied to an array because removeAndUnloadOverlay removes entries from
                // _addedContent while this loop runs.
                for (final Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
                    removeAndUnloadOverlay(overlay);
                }
                _inViewContent.clear();
            }

            @Override public void onFocus() {
                super.onFocus();

                // Visible children are resolved first so that views created for them are already
                // in _addedContent when focus is forwarded below.
                loadVisibleContent();

                // Skip null values
                for (final IOverlayView view : _addedContent.values()) {
                    if (view != null) {
                        view.getLifecycleDelegate().onFocus();
                    }
                }
            }

            @Override public void onUnfocus() {
                super.onUnfocus();

                // On unfocus, stored child data is discarded and the scroll position returns to
                // the start.
                _overlayDataStore.clear();
                resetScrollPosition();

                // Skip null values
                for (final IOverlayView view : _addedContent.values()) {
                    if (view != null) {
                        view.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            @Override public ReadyState getReadyState() {
                return ReadyState.FULL;
            }
        };

        // Scaling and double-tap are disabled, so the scroll view only pans.
        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.addScrollListener(this);

        final Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
        final int overlayWidth = overlayBounds.width();
        final int overlayHeight = overlayBounds.height();
        // Chunk counts are scrollable size divided by overlay size; for example, a scrollable
        // width of 2500 with an overlay width of 1000 gives 2.5, which the scroll view receives as
        // is, while the grid count below rounds up to 3.
        final float horizontalChunkCount = (float)_scrollableBounds.width() / (float)overlayWidth;
        final float verticalChunkCount = (float)_scrollableBounds.height() / (float)overlayHeight;

        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
            overlayWidth, horizontalChunkCount, overlayHeight, verticalChunkCount);

        _horizontalChunkCount = (int)Math.ceil(horizontalChunkCount);
        _verticalChunkCount = (int)Math.ceil(verticalChunkCount);

        // Scroll bars are shown only when enabled and there is more than one chunk in that direction
        boolean showVertical = _overlay.showScrollIndicators && _verticalChunkCount > 1;
        boolean showHorizontal = _overlay.showScrollIndicators && _horizontalChunkCount > 1;

        _scrollView.setVerticalScrollBarEnabled(showVertical);
        _scrollView.setHorizontalScrollBarEnabled(showHorizontal);

        // After resetting, onScrollChanged is called directly with the start offsets to set the
        // focus and visible chunk indexes; because old and new offsets differ only when not both
        // zero, tracking can fire only if a gesture is active.
        resetScrollPosition();
        onScrollChanged(_scrollView, -_scrollableBounds.left, -_scrollableBounds.top, 0, 0);
    }

    private void resetScrollPosition() {
        // Any running animation is finished before jumping to the start position, which is the
        // negated top-left of the scrollable bounds.
        _scrollView.finishAnimation();
        _scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);
    }

    /**
     * Takes all six indexes from the current viewport, putting the focus on the inner regions; it
     * throws if a focus index lies past the right or bottom index.
     */
    private void resetChunkIndexes() {
        _topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);

        _leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);

        if (_horizontalFocusChunkIndex > _rightChunkIndex) {
            throw new IllegalStateException("Horizontal focus "
                + _horizontalFocusChunkIndex
                + " did not fall between "
                + _leftChunkIndex
                + " and "
                + _rightChunkIndex);
        } else if (_verticalFocusChunkIndex > _bottomChunkIndex) {
            throw new IllegalStateException("Vertical focus "
                + _verticalFocusChunkIndex
                + " did not fall between "
                + _topChunkIndex
                + " and "
                + _bottomChunkIndex);
        }
    }

    private void setWindowSize(Window window) {
        _window = window;
        // Visible content is loaded first because loadDisplayedContent keeps anything already in
        // _inViewContent regardless of its distance.
        loadVisibleContent();
        loadDisplayedContent();
    }

    /**
     * The focus chunk only moves when the viewport no longer contains it. For example, if the
     * focus is 2 and the viewport now spans chunks 3 to 4, the focus becomes 3; if it spans 1 to
     * 2, the focus stays at 2.
     */
    @Override public void onScrollChanged(View scrollableView, int newX, int newY, int oldX, int oldY) {
        int leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        boolean displayedChunkIndexChanged = false;
        if (leftChunkIndex > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = leftChunkIndex;
            // After a horizontal focus move, the vertical focus is re-read from the inner region
            // instead of being kept.
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            displayedChunkIndexChanged = true;
        } else if (rightChunkIndex < _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = rightChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            displayedChunkIndexChanged = true;
        }

        int topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        int bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);

        // The vertical check runs after the horizontal one, and a vertical move re-reads the
        // horizontal focus, so the horizontal result can be replaced.
        if (topChunkIndex > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = topChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            displayedChunkIndexChanged = true;
        } else if (bottomChunkIndex < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = bottomChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            displayedChunkIndexChanged = true;
        }

        // The visible range is cached, and loadVisibleContent runs only when any edge index
        // differs from the last call.
        boolean visibleChunkIndexChanged = true;
        if (leftChunkIndex == _leftChunkIndex
            && rightChunkIndex == _rightChunkIndex
            && topChunkIndex == _topChunkIndex
            && bottomChunkIndex == _bottomChunkIndex) {
            visibleChunkIndexChanged = false;
        } else {
            _leftChunkIndex = leftChunkIndex;
            _rightChunkIndex = rightChunkIndex;
            _topChunkIndex = topChunkIndex;
            _bottomChunkIndex = bottomChunkIndex;
        }

        if (visibleChunkIndexChanged) {
            loadVisibleContent();
        }
        if (displayedChunkIndexChanged) {
            loadDisplayedContent();
        }

        // A tracking start is recorded only for user gestures that actually moved the content.
        if (_scrollView.isGestureActive() && (newX != oldX || newY != oldY)) {
            _tracker.trackStart(false);
        }
    }

    @Override public void onImmediateScreenEnter() {
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onImmediateScreenEnter %s : %d : %s",
            this.getClass().getSimpleName(), this.hashCode(), _overlay.id);
        // getVisibleContent may create and place views for visible overlays that were not yet
        // added.
        final List<Overlay> visibleContent = getVisibleContent();
        for (int i = 0; i < visibleContent.size(); i++) {
            Overlay overlay = visibleContent.get(i);
            IOverlayView view = _addedContent.get(overlay);
            if (view instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener)view).onImmediateScreenEnter();
            }
        }
    }

    @Override public void onImmediateScreenExit() {
        // no-op
    }

    /**
     * When the current window has no in-view ring (NEAR, FAR, OUTSIDE), the in-view set is cleared
     * without exit notifications; otherwise children leaving the view get onImmediateScreenExit,
     * and new ones get onImmediateScreenEnter and onInView.
     */
    private void loadVisibleContent() {
        if (_window.inView < 1) {
            _inViewContent.clear();
        } else {
            final List<Overlay> visibleContent = getVisibleContent();

            // Keys are copied to an array so entries can be removed inside the loop.
            for (final Overlay overlay : _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()])) {
                if (!visibleContent.contains(overlay)) {
                    IOverlayView view = _inViewContent.get(overlay);
                    if (view instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener)view).onImmediateScreenExit();
                    }
                    _inViewContent.remove(overlay);
                }
            }

            for (int i = 0; i < visibleContent.size(); i++) {
                Overlay overlay = visibleContent.get(i);
                IOverlayView view = _inViewContent.get(overlay);
                if (view == null) {
                    // The view is found in _addedContent, because getVisibleContent only returns
                    // overlays that are keys there.
                    view = _addedContent.get(overlay);
                    if (view instanceof OnImmediateScreenChangeListener) {
                        ((OnImmediateScreenChangeListener)view).onImmediateScreenEnter();
                    }
                    if (view.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                        view.getLifecycleDelegate().onInView();
                    }
                    _inViewContent.put(overlay, view);
                }
            }
        }
    }

    /**
     * Walks the visible chunk rectangle, creating views for its overlays as a side effect, and
     * returns each overlay that has a view once, in column-then-row order.
     */
    private List<Overlay> getVisibleContent() {
        final List<Overlay> visibleContent = new ArrayList<Overlay>();
        for (int x = _leftChunkIndex; x <= _rightChunkIndex; x++) {
            for (int y = _topChunkIndex; y <= _bottomChunkIndex; y++) {
                final Overlay[] overlays = _overlayChunkGrid[x][y];
                createAndPlaceOverlays(overlays);

                for (final Overlay overlay : overlays) {
                    if (_addedContent.containsKey(overlay) && !visibleContent.contains(overlay)) {
                        visibleContent.add(overlay);
                    }
                }
            }
        }
        return visibleContent;
    }

    // Iterate through the grid and add, load, unload, and remove overlays
    private void loadDisplayedContent() {
        // Builds the map of children to keep, giving each a lifecycle state from its ring, then
        // removes every added child that was not reached.
        Map<Overlay, IOverlayView> newOverlayViews = new HashMap<Overlay, IOverlayView>();
        int windowRadius;
        int horizontalChunkIndex;
        int verticalChunkIndex;

        int inView = _window.inView - 1; // Subtract 1 because windows are inclusive from chunk focus
        // Radii add up from the Window widths. With IN_VIEW (1,1,1,0), inView=0, near=1, far=2 and
        // outside=2, so the focus chunk is in view, ring 1 is near and ring 2 is far. With NEAR
        // (0,1,1,1), inView=-1, near=0, far=1 and outside=2, so the focus chunk is near.
        int near = inView + _window.near;
        int far = near + _window.far;
        int outside = far + _window.outside;
        WindowLocation location = _lifecycleDelegate.getWindowLocation();

        // calculate the rectangle of chunk views to add and remove
        int leftViewIndex = Math.max(0, _horizontalFocusChunkIndex - outside);
        // The scan rectangle is clamped to the grid, so a focus near an edge scans fewer chunks.
        int rightViewIndex = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + outside);
        int topViewIndex = Math.max(0, _verticalFocusChunkIndex - outside);
        int bottomViewIndex = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + outside);

        // go through every view in this rectangle
        for (horizontalChunkIndex = leftViewIndex; horizontalChunkIndex <= rightViewIndex; horizontalChunkIndex++) {
            for (verticalChunkIndex = topViewIndex; verticalChunkIndex <= bottomViewIndex; verticalChunkIndex++) {
                final Overlay[] overlays = _overlayChunkGrid[horizontalChunkIndex][verticalChunkIndex];
                if (overlays == null || overlays.length == 0) {
                    continue;
                }

                // go through every overlay in this chunk view
                createAndPlaceOverlays(overlays);

                // The distance is the larger of the horizontal and vertical chunk offsets, so the
                // rings are squares around the focus.
                windowRadius = Math.max(
                    Math.abs(_horizontalFocusChunkIndex - horizontalChunkIndex),
                    Math.abs(_verticalFocusChunkIndex - verticalChunkIndex)
                );

                for (final Overlay overlay : overlays) {
                    final IOverlayView view = _addedContent.get(overlay);
                    if (view == null) {
                        continue;
                    }
                    // Children already in view are kept unconditionally and get no lifecycle call
                    // here, since loadVisibleContent has already handled them.
                    if (_inViewContent.containsKey(overlay)) {
                        newOverlayViews.put(overlay, view);
                    } else if (windowRadius <= inView) {
                        // For an overlay in several cells, the first cell scanned decides its
                        // state; later cells are skipped by the containsKey check.
                        if (!newOverlayViews.containsKey(overlay)) {
                            newOverlayViews.put(overlay, view);
                            if (view.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                                view.getLifecycleDelegate().onInView();
                            }
                        }
                    } else if (windowRadius <= near) {
                        if (!newOverlayViews.containsKey(overlay)) {
                            newOverlayViews.put(overlay, view);
                            // The near distance counts from the end of the in-view ring; with
                            // IN_VIEW, a radius of 1 gives 1 - 1 = 0, and with NEAR, a radius of 0
                            // gives 0 - 0 = 0.
                            view.getLifecycleDelegate().onNear(windowRadius - _window.inView, location);
                        }
                    } else if (windowRadius <= far) {
                        if (!newOverlayViews.containsKey(overlay)) {
                            newOverlayViews.put(overlay, view);
                            // The far distance counts from the end of the near ring; with IN_VIEW,
                            // a radius of 2 gives 2 - 1 - 1 = 0.
                            view.getLifecycleDelegate().onFar(windowRadius - _window.inView - _window.near, location);
                        }
                    } else if (windowRadius <= outside) {
                        if (!newOverlayViews.containsKey(overlay)) {
                            newOverlayViews.put(overlay, view);
                            view.getLifecycleDelegate().onOutside();
                        }
                    }
                }
            }
        }

        // Keys are copied because removeAndUnloadOverlay mutates _addedContent; the kept map
        // replaces it only after the removals.
        for (final Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
            if (!newOverlayViews.containsKey(overlay)) {
                removeAndUnloadOverlay(overlay);
            }
        }
        _addedContent = newOverlayViews;
    }

    /**
     * Iterates from the last overlay to the first and inserts each new view at the index of the
     * one placed before it, so earlier array entries end up beneath later ones. For example, with
     * [A, B] and empty content, B goes to index 0 and then A to index 0, giving [A, B], with B
     * drawn over A.
     */
    private void createAndPlaceOverlays(final Overlay[] overlays) {
        int previousZLevel = -1;
        for (int i = overlays.length - 1; i >= 0; i--) {
            final Overlay overlay = overlays[i];
            final int zLevel = createAndPlaceOverlay(overlay, previousZLevel);
            if (zLevel != -1) {
                previousZLevel = zLevel;
            }
        }
    }

    /**
     * Creates and places the view for an overlay, unless it has already been added.
     *
     * @param overlay The overlay to create and place
     * @param previousZLevel The z-level of the previous overlay that was placed, or -1 for the top
     * @return the z-order that the view was placed at, or -1 if it was not placed
     */
    private int createAndPlaceOverlay(final Overlay overlay, int previousZLevel) {
        if (previousZLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level " + previousZLevel);
        }

        // An overlay that is already added returns its current child index, so new siblings stack
        // below it without being recreated.
        if (_addedContent.containsKey(overlay)) {
            return _scrollView.getContentView().indexOfChild(_addedContent.get(overlay).getView());
        }

        final IOverlayView view = _overlayFactory.contentForOverlay(_context, _article, overlay, this, _orientation);
        // A null view from the factory means nothing is placed, and -1 leaves the caller's
        // previous z-level unchanged.
        if (view == null) {
            return -1;
        }

        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
        if (overlayBounds == null) {
            // Rotation yuck: bounds don't exist for orientation
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, _orientation.toString());
            return -1;
        }

        final View newView = view.getView();
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(overlayBounds.width(), overlayBounds.height());
        // Margins are relative to the scrollable bounds origin; for example, an overlay left edge
        // of 1200 with a scrollable left edge of 200 gives a margin of 1000.
        params.leftMargin = overlayBounds.left - _scrollableBounds.left;
        params.topMargin = overlayBounds.top - _scrollableBounds.top;
        newView.setLayoutParams(params);

        // The child's tracker is parented to this overlay's tracker, whether the tracking
        // interface is on the overlay view object or on its Android view.
        if (view instanceof ITrackableOverlay) {
            ((ITrackableOverlay)view).getTracker().setParent(_tracker);
        } else if (newView instanceof ITrackableOverlay) {
            ((ITrackableOverlay)newView).getTracker().setParent(_tracker);
        }

        // A level of -1 means on top, so the view is appended after all current children.
        if (previousZLevel == -1) {
            previousZLevel = _scrollView.getContentView().getChildCount();
        }

        _scrollView.addView(newView, previousZLevel);
        _addedContent.put(overlay, view);

        // Children created while this overlay is focused receive focus immediately, since the
        // onFocus loop in the delegate has already run.
        if (_lifecycleDelegate.isFocused()) {
            view.getLifecycleDelegate().onFocus();
        }

        return previousZLevel;
    }

    /**
     * Does nothing for overlays that are not added; otherwise it drops the overlay from both maps,
     * detaches its view, and then sends onExitFar.
     */
    private void removeAndUnloadOverlay(final Overlay overlay) {
        if (_addedContent.containsKey(overlay)) {
            _inViewContent.remove(overlay);
            final IOverlayView view = _addedContent.remove(overlay);
            final View viewv = view.getView();

            _scrollView.removeView(viewv);
            view.getLifecycleDelegate().onExitFar();
        }
    }

    @Override public void storeDataForOverlay(final Overlay overlay, final Object data) {
        // Storing null removes the overlay's entry rather than keeping a null value.
        if (data != null) {
            _overlayDataStore.put(overlay, data);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override public Object retrieveDataForOverlay(final Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }

    @Override public View getView() {
        return _scrollView;
    }

    @Override public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override public boolean setLayerType(int layerType) {
        boolean refreshed = false;
        for (final IOverlayView view : _addedContent.values()) {
            // The call is made on every child before the result is combined, so no child is
            // skipped once one reports a refresh.
            refreshed = view.setLayerType(layerType) ? true : refreshed;
        }
        return refreshed;
    }

    /**
     * Sums estimates for already-added children only, using the rings the requested state's Window
     * would give around the current focus; each overlay is counted once. OUTSIDE and EXIT_FAR cost
     * nothing. For example, FAR (0,0,1,2) gives in-view and near radii of -1 and a far radius of
     * 0, so only the focus chunk counts, at FAR cost.
     */
    @Override public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        final Window requestWindow;
        switch (state) {
            case IN_VIEW:
                requestWindow = Window.IN_VIEW;
                break;
            case NEAR:
                requestWindow = Window.NEAR;
                break;
            case FAR:
                requestWindow = Window.FAR;
                break;
            case OUTSIDE:
            case EXIT_FAR:
                return 0;
            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }

        int memoryEstimate = 0;
        Map<Overlay, IOverlayView> processedOverlays = new HashMap<Overlay, IOverlayView>();

        int inViewRadius = requestWindow.inView - 1; // Subtract 1 because windows are inclusive from chunk focus
        int nearRadius = inViewRadius + requestWindow.near;
        int farRadius = nearRadius + requestWindow.far;

        int leftViewIndex = Math.max(0, _horizontalFocusChunkIndex - farRadius);
        int rightViewIndex = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + farRadius);
        int topViewIndex = Math.max(0, _verticalFocusChunkIndex - farRadius);
        int bottomViewIndex = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + farRadius);

        int chunkRadius;
        for (int horizontalChunkIndex = leftViewIndex; horizontalChunkIndex <= rightViewIndex; horizontalChunkIndex++) {
            for (int verticalChunkIndex = topViewIndex; verticalChunkIndex <= bottomViewIndex; verticalChunkIndex++) {
                final Overlay[] overlays = _overlayChunkGrid[horizontalChunkIndex][verticalChunkIndex];
                if (overlays == null || overlays.length == 0) {
                    continue;
                }

                chunkRadius = Math.max(
                    Math.abs(_horizontalFocusChunkIndex - horizontalChunkIndex),
                    Math.abs(_verticalFocusChunkIndex - verticalChunkIndex)
                );

                for (final Overlay overlay : overlays) {
                    final IOverlayView view = _addedContent.get(overlay);
                    if (view == null) {
                        continue;
                    }

                    if (chunkRadius <= inViewRadius) {
                        if (!processedOverlays.containsKey(overlay)) {
                            processedOverlays.put(overlay, view);
                            memoryEstimate += view.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);
                        }
                    } else if (chunkRadius <= nearRadius) {
                        if (!processedOverlays.containsKey(overlay)) {
                            processedOverlays.put(overlay, view);
                            memoryEstimate += view.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);
                        }
                    } else if (chunkRadius <= farRadius) {
                        if (!processedOverlays.containsKey(overlay)) {
                            processedOverlays.put(overlay, view);
                            memoryEstimate += view.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);
                        }
                    }
                }
            }
        }
        return memoryEstimate;
    }

    @Override public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override public Overlay getData() {
        return _overlay;
    }

    @Override public Article getArticle() { return _article; }

    /**
     * Ring widths in chunks for the in-view, near, far and outside rings, added up from the focus
     * chunk. Each entry sums to 3, so the outer radius is always 2, and moving from IN_VIEW to
     * OUTSIDE only shifts the same chunks toward farther states.
     */
    private static enum Window {
        IN_VIEW(1, 1, 1, 0),
        NEAR(0, 1, 1, 1),
        FAR(0, 0, 1, 2),
        OUTSIDE(0, 0, 0, 3);

        public final int inView;
        public final int near;
        public final int far;
        public final int outside;

        Window(int inView, int near, int far, int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    }
}
