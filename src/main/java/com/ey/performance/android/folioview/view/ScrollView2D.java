/*
 * The content view is one inner child, measured at the chunk grid's size times the scale (parent
 * scale times zoom), and scrolling moves this view's own scroll offset over it, kept within zero
 * to maxX and maxY. Gesture callbacks reach the anonymous listener: onDown stops any animation and
 * records the chunk under the offset, canScroll and doScroll take the clamped part of each delta,
 * and onFling or onUp then flings, snaps or settles. Every zoom change rescales the offset about a
 * focus point, relayouts the content and pushes the new scale and visible rectangle to
 * IScalableContent children. One OverScroller drives flings and snaps, stepped in computeScroll.
 */
package com.ey.performance.android.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.ey.performance.android.content.IScalableContent;
import com.ey.performance.android.folioview.gesture.HasOnDoubleTapListener;
import com.ey.performance.android.folioview.gesture.HasOnGestureListener;
import com.ey.performance.android.folioview.gesture.OnGestureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolls and zooms a content view laid out as a grid of chunks. Children carry RelativeLayout params in unscaled
 * units and are laid out at the current scale. Touches arrive through the central gesture listener, never directly.
 */
public class ScrollView2D extends ViewGroup implements HasOnGestureListener, HasOnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener, IScalableContent {

    public enum SnappingType { NONE, HORIZONTAL_ONLY, VERTICAL_ONLY }

    /** Content never moves past its edges; NONE is the only type. */
    public enum OverscrollType { NONE }

    public enum ViewportRegion { LEFT, RIGHT, TOP, BOTTOM, INNER_HORIZONTAL, INNER_VERTICAL }

    public interface ScrollListener {
        void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY);
    }

    public interface ScrollView2DGestureListener {
        boolean onSingleTapConfirmed(MotionEvent event);
        boolean onDoubleTap(MotionEvent event);
    }

    private final ContentView _content;
    private final OverScroller _scroller;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private final int[] _location = new int[2];
    private ScrollView2DGestureListener _gestureListener;
    private SnappingType _snapping = SnappingType.NONE;
    private float _chunkWidth, _chunkHeight, _horizontalChunks, _verticalChunks;
    private float _anchorScale = 1f, _parentScale = 1f;
    private float _zoom = 1f, _minZoom = 1f, _maxZoom = 1f, _defaultZoom = 1f;
    private boolean _scrollingEnabled = true, _scalingEnabled = true, _doubletapEnabled = true;
    private boolean _touching, _flung, _movedX, _movedY, _lockDecided, _horizontalGesture;
    private int _downChunkX, _downChunkY;

    private final OnGestureListener.SimpleOnGestureListener _listener = new OnGestureListener.SimpleOnGestureListener() {
        @Override public boolean onDown(MotionEvent e) {
            _scroller.forceFinished(true);
            _touching = true;
            _flung = _movedX = _movedY = _lockDecided = false;
            // Index of the chunk nearest the starting offset; flings snap one step from it. For
            // example, scrollX 1500 with a chunk of 768 pixels gives round(1.95) = 2.
            _downChunkX = Math.round(getScrollX() / (_chunkWidth * scale()));
            _downChunkY = Math.round(getScrollY() / (_chunkHeight * scale()));
            return true;
        }

        @Override public boolean onUp(MotionEvent e) {
            _touching = false;
            // A fling has already started its own snap or fling animation, so settling here is
            // only for a lift without one.
            if (!_flung) {
                settle(true);
            }
            return false;
        }

        // Only reports what doScroll would take, without moving; null when neither axis can move.
        @Override public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
            OnGestureListener.Vector2D take = take(delta);
            if (take == null) {
                return null;
            }
            OnGestureListener.ScrollDescriptor desc = new OnGestureListener.ScrollDescriptor();
            desc.delta = new OnGestureListener.Vector2D(delta);
            desc.consumed = take;
            return desc;
        }

        @Override public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D originalDelta, OnGestureListener.Vector2D delta,
                OnGestureListener.ScrollDescriptor desc) {
            // The axis is fixed once per gesture, from the first delta after onDown cleared
            // _lockDecided; equal components count as horizontal.
            if (!_lockDecided) {
                _lockDecided = true;
                _horizontalGesture = Math.abs(originalDelta.x) >= Math.abs(originalDelta.y);
            }
            OnGestureListener.Vector2D take = take(delta);
            if (take == null) {
                return null;
            }
            // These record which axes really moved, so onFling ignores a fling with no movement
            // and snaps only along a moved axis.
            _movedX |= take.x != 0;
            _movedY |= take.y != 0;
            scrollBy(take.x, take.y);
            return take;
        }

        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_scrollingEnabled || !(_movedX || _movedY)) {
                return false;
            }
            _flung = true;
            if (snaps()) {
                // The fling's direction picks the chunk one step from the one at touch down. For
                // example, with _downChunkX 2 and velocityX -3000 (finger moving left) the step is
                // +1, so the target is the start of chunk 3.
                animateTo(_snapping == SnappingType.HORIZONTAL_ONLY && _movedX ? snapX(-(int) Math.signum(velocityX)) : getScrollX(),
                        _snapping == SnappingType.VERTICAL_ONLY && _movedY ? snapY(-(int) Math.signum(velocityY)) : getScrollY());
            } else {
                // Velocities are negated because the scroll offset moves against the finger; the
                // bounds keep the fling inside the content.
                _scroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY), 0, maxX(), 0, maxY());
                postInvalidateOnAnimation();
            }
            return true;
        }

        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        @Override public boolean onDoubleTap(MotionEvent e) {
            if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                return true;
            }
            if (!_doubletapEnabled || !_scalingEnabled) {
                return false;
            }
            // Converts the tap's raw screen position into a focus point in this view's own pixels.
            getLocationOnScreen(_location);
            // Toggles between zoomed out and zoomed in: above the default zoom it returns to the
            // default, otherwise it goes to the maximum. It is one step, so children get a settled
            // scale, and settle then snaps at once when back at the default.
            zoomTo(_zoom > _defaultZoom ? _defaultZoom : _maxZoom, e.getRawX() - _location[0], e.getRawY() - _location[1], true);
            settle(false);
            return true;
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new OverScroller(context);
        _content = new ContentView(context);
        // Calls the superclass directly because this class's addView puts views into the content
        // instead.
        super.addView(_content, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setScrollbarFadingEnabled(true);
        // Lets this view's own draw pass run, which draws the scroll bars awakened in
        // onScrollChanged.
        setWillNotDraw(false);
    }

    // Content ------------------------------------------------------------------------------------------------------

    public ViewGroup getContentView() {
        return _content;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children go into the content view; scalable ones get the current scale and visible
        // rectangle at once, as settled.
        _content.addView(child, index, params);
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(childAnchorScale(), scale(), visibleRect(), true);
        }
    }

    @Override
    public void removeView(View view) {
        _content.removeView(view);
    }

    /**
     * The content is a grid of chunks in unscaled units; counts may be fractional.
     */
    public void setDimensionsOfScrollableContent(SnappingType snapping, int chunkWidth, float horizontalChunkCount,
            int chunkHeight, float verticalChunkCount) {
        _snapping = snapping;
        _chunkWidth = chunkWidth;
        _horizontalChunks = horizontalChunkCount;
        _chunkHeight = chunkHeight;
        _verticalChunks = verticalChunkCount;
        _content.requestLayout();
        // The new grid may be smaller, so the offset is clamped again to the new maxX and maxY at
        // once, not only after layout.
        scrollTo(clamp(getScrollX(), maxX()), clamp(getScrollY(), maxY()));
    }

    public int getChunkIndex(ViewportRegion region) {
        // Picks one sample point in scaled pixels, half a pixel inside the leading or trailing
        // edge or the viewport center, floors it by the scaled chunk size, and clamps to the last
        // chunk. For example, scrollX 1000, width 1000, chunk 500 and 3.5 chunks: LEFT samples
        // 1000.5, giving 2; RIGHT samples 1999.5, giving 3 rather than 4; the last index is
        // ceil(3.5) - 1 = 3.
        boolean horizontal = region == ViewportRegion.LEFT || region == ViewportRegion.RIGHT
                || region == ViewportRegion.INNER_HORIZONTAL;
        float chunk = (horizontal ? _chunkWidth : _chunkHeight) * scale();
        int position = horizontal ? getScrollX() : getScrollY();
        int size = horizontal ? viewportWidth() : viewportHeight();
        float point;
        if (region == ViewportRegion.LEFT || region == ViewportRegion.TOP) {
            point = position + 0.5f;
        } else if (region == ViewportRegion.RIGHT || region == ViewportRegion.BOTTOM) {
            point = position + size - 0.5f;
        } else {
            point = position + size / 2f;
        }
        int last = (int) Math.ceil(horizontal ? _horizontalChunks : _verticalChunks) - 1;
        return Math.max(0, Math.min(last, (int) Math.floor(point / chunk)));
    }

    public void addScrollListener(ScrollListener listener) {
        _scrollListeners.add(listener);
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public boolean isGestureActive() {
        // True while a finger is down or a fling, snap or zoom animation is still running.
        return _touching || !_scroller.isFinished();
    }

    /**
     * Ends a running fling, snap or zoom animation at its final position.
     */
    public void finishAnimation() {
        if (!_scroller.isFinished()) {
            // abortAnimation moves the scroller to its end position, and the scrollTo applies it,
            // since computeScroll will not run for it again.
            _scroller.abortAnimation();
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
        }
    }

    /**
     * Scrolls to a position given in unscaled content units.
     */
    public void scrollToScaledPosition(int x, int y) {
        // For example, x 100 at a scale of 2 scrolls to pixel 200, clamped to the content.
        scrollTo(clamp(Math.round(x * scale()), maxX()), clamp(Math.round(y * scale()), maxY()));
    }

    // Scaling ------------------------------------------------------------------------------------------------------

    /**
     * Zoom limits, relative to the scale set by setScalingFactor; applyDefault zooms to the default at once.
     */
    public void setScalingLimits(float min, float max, float defaultZoom, boolean applyDefault) {
        _minZoom = min;
        _maxZoom = max;
        _defaultZoom = defaultZoom;
        if (applyDefault) {
            // A focus of 0, 0 keeps the content point at the top-left corner in place.
            zoomTo(defaultZoom, 0, 0, true);
        }
    }

    public float getZoom() {
        return _zoom;
    }

    public void setScaleToDefault() {
        zoomTo(_defaultZoom, 0, 0, true);
        settle(false);
    }

    /**
     * Sets the scale at which this view's unscaled units are shown (before its own zoom) and passes it on to
     * scalable children.
     */
    @Override
    public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean force) {
        // The offset is rescaled by the change in parent scale so the same content stays at the
        // top-left: going from 1 to 2 turns scrollX 300 into 600. _parentScale must be updated
        // before maxX is read, because maxX uses the new scale.
        float ratio = scale / _parentScale;
        _anchorScale = anchorScale;
        _parentScale = scale;
        _content.requestLayout();
        scrollTo(clamp(Math.round(getScrollX() * ratio), maxX()), clamp(Math.round(getScrollY() * ratio), maxY()));
        scaleChildren(force);
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean force) {
        // Each scalable child gets this view's own visible rectangle, in scaled content pixels.
        Rect visible = visibleRect();
        for (int i = 0; i < _content.getChildCount(); i++) {
            View child = _content.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(visible, force);
            }
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Ends a running fling or snap so the scroller does not move the offset during the pinch;
        // returning false makes the detector ignore this pinch.
        if (_scalingEnabled) {
            finishAnimation();
        }
        return _scalingEnabled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        getLocationOnScreen(_location);
        // Multiplies the zoom by this event's factor and clamps it to the limits: zoom 1.5 times
        // 1.2 gives 1.8, capped at a maximum of 1.6. Children get an unsettled scale until
        // onScaleEnd.
        zoomTo(Math.max(_minZoom, Math.min(_maxZoom, _zoom * detector.getScaleFactor())),
                detector.getFocusX() - _location[0], detector.getFocusY() - _location[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaleChildren(true);
    }

    private void zoomTo(float zoom, float focusX, float focusY, boolean settled) {
        // Keeps the content point under the focus fixed: with scrollX 100, focusX 200 and zoom
        // going from 1 to 2, (100 + 200) * 2 - 200 = 400, so content point 300 moves to pixel 600,
        // still 200 pixels in. Clamping can shift it near the edges. _zoom is set first because
        // maxX reads the new scale.
        float ratio = zoom / _zoom;
        _zoom = zoom;
        _content.requestLayout();
        scrollTo(clamp(Math.round((getScrollX() + focusX) * ratio - focusX), maxX()),
                clamp(Math.round((getScrollY() + focusY) * ratio - focusY), maxY()));
        scaleChildren(settled);
    }

    private void scaleChildren(boolean settled) {
        // Sends each scalable child the anchor scale, the total scale, one shared visible
        // rectangle and the settled flag.
        Rect visible = visibleRect();
        for (int i = 0; i < _content.getChildCount(); i++) {
            View child = _content.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(childAnchorScale(), scale(), visible, settled);
            }
        }
    }

    // Gestures -----------------------------------------------------------------------------------------------------

    @Override
    public OnGestureListener getOnGestureListener() {
        return _listener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _listener;
    }

    /**
     * The part of delta this view can scroll. Snapping views keep to their axis once a gesture runs across it.
     */
    private OnGestureListener.Vector2D take(OnGestureListener.Vector2D delta) {
        // Before the axis is decided, both axes may move; after it, a HORIZONTAL_ONLY view drops x
        // for a vertical gesture and a VERTICAL_ONLY view drops y for a horizontal one. Each axis
        // is clamped to its remaining range: scrollX 950, maxX 1000 and delta.x 80 give dx 50.
        if (!_scrollingEnabled) {
            return null;
        }
        boolean allowX = !_lockDecided || _horizontalGesture || _snapping != SnappingType.HORIZONTAL_ONLY;
        boolean allowY = !_lockDecided || !_horizontalGesture || _snapping != SnappingType.VERTICAL_ONLY;
        int dx = allowX ? clamp(getScrollX() + delta.x, maxX()) - getScrollX() : 0;
        int dy = allowY ? clamp(getScrollY() + delta.y, maxY()) - getScrollY() : 0;
        return dx == 0 && dy == 0 ? null : new OnGestureListener.Vector2D(dx, dy);
    }

    private boolean snaps() {
        // Snapping holds only at or below the default zoom; zoomed in, the view scrolls freely.
        return _snapping != SnappingType.NONE && _zoom <= _defaultZoom;
    }

    /**
     * Moves a snapping view onto its nearest chunk.
     */
    private void settle(boolean animate) {
        if (!snaps()) {
            return;
        }
        // Only the snapping axis is rounded to a chunk; the other axis keeps its offset.
        int x = _snapping == SnappingType.HORIZONTAL_ONLY ? snapX(0) : getScrollX();
        int y = _snapping == SnappingType.VERTICAL_ONLY ? snapY(0) : getScrollY();
        if (animate) {
            animateTo(x, y);
        } else {
            scrollTo(x, y);
        }
    }

    /** Chunk start next to the chunk under the gesture start (step 0: nearest chunk), in pixels. */
    private int snapX(int step) {
        float chunk = _chunkWidth * scale();
        int index = step == 0 ? Math.round(getScrollX() / chunk) : _downChunkX + step;
        return clamp(Math.round(index * chunk), maxX());
    }

    private int snapY(int step) {
        float chunk = _chunkHeight * scale();
        int index = step == 0 ? Math.round(getScrollY() / chunk) : _downChunkY + step;
        return clamp(Math.round(index * chunk), maxY());
    }

    private void animateTo(int x, int y) {
        // Skips a zero-length animation, which would keep isGestureActive true for its whole
        // duration.
        if (x == getScrollX() && y == getScrollY()) {
            return;
        }
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Runs during drawing: each frame applies the scroller's position and asks for another
        // frame until the scroller finishes.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        awakenScrollBars();
        float s = scale();
        for (ScrollListener listener : _scrollListeners) {
            // Listeners get offsets divided by the scale, in unscaled units: x 600 at a scale of 2
            // is reported as 300.
            listener.onScrollChanged(this, Math.round(x / s), Math.round(y / s), Math.round(oldX / s), Math.round(oldY / s));
        }
        // Children get a new visible rectangle on each scroll only while the current scale differs
        // from their anchor scale.
        if (childAnchorScale() != scale()) {
            setViewportWhenScaled(null, true);
        }
    }

    // Geometry -----------------------------------------------------------------------------------------------------

    private float scale() {
        // Pixels per unscaled unit, for example a parent scale of 0.5 times a zoom of 2 gives 1.
        return _parentScale * _zoom;
    }

    private float childAnchorScale() {
        return _anchorScale * _defaultZoom;
    }

    private int contentWidth() {
        return Math.round(_chunkWidth * _horizontalChunks * scale());
    }

    private int contentHeight() {
        return Math.round(_chunkHeight * _verticalChunks * scale());
    }

    /** The view size, or before layout the size of one chunk at the parent's scale. */
    private int viewportWidth() {
        // Before layout the size is still 0, so one chunk at the parent's scale, without the zoom,
        // stands in for the viewport.
        return getWidth() > 0 ? getWidth() : Math.round(_chunkWidth * _parentScale);
    }

    private int viewportHeight() {
        return getHeight() > 0 ? getHeight() : Math.round(_chunkHeight * _parentScale);
    }

    private int maxX() {
        // Zero when the content is narrower than the viewport, which pins the offset at 0.
        return Math.max(0, contentWidth() - viewportWidth());
    }

    private int maxY() {
        return Math.max(0, contentHeight() - viewportHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private Rect visibleRect() {
        return new Rect(getScrollX(), getScrollY(), getScrollX() + viewportWidth(), getScrollY() + viewportHeight());
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return contentWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent gives, while the content is measured exactly at the scaled
        // grid size, whatever the viewport.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        _content.measure(MeasureSpec.makeMeasureSpec(contentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content always sits at 0, 0; scrolling moves this view's offset, which is clamped
        // again after each layout.
        _content.layout(0, 0, _content.getMeasuredWidth(), _content.getMeasuredHeight());
        scrollTo(clamp(getScrollX(), maxX()), clamp(getScrollY(), maxY()));
    }

    /**
     * Places children at their margins and sizes, times the scale.
     */
    private class ContentView extends ViewGroup {
        ContentView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // Negative sizes (MATCH_PARENT or WRAP_CONTENT) fill the content; others are
                // unscaled units, so a width of 200 at a scale of 1.5 becomes 300 pixels.
                child.measure(MeasureSpec.makeMeasureSpec(lp.width < 0 ? getMeasuredWidth() : Math.round(lp.width * scale()), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.height < 0 ? getMeasuredHeight() : Math.round(lp.height * scale()), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The cast holds because checkLayoutParams accepts only MarginLayoutParams; only
                // the left and top margins are used.
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int left = Math.round(lp.leftMargin * scale());
                int top = Math.round(lp.topMargin * scale());
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            // Converts other params when a child is added with them, so each child ends up with
            // margin-capable RelativeLayout params.
            return new RelativeLayout.LayoutParams(p);
        }
    }
}
