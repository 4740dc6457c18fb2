/*
 * Represents one state of a multi-state overlay as a ViewGroup that holds that state's child
 * overlay views. The child views are built lazily, once, on the first in-view, near, far or
 * outside event from the lifecycle delegate, and every lifecycle event is then forwarded to them.
 * Children are created blocked, and two ContentReadyHandlers drive this view's ready state and
 * unblock or re-block the children. Layout works from unscaled overlay bounds stored in each
 * child's RelativeLayout params. It multiplies them by the current scaling factor in onMeasure and
 * onLayout, and the factor is pushed down to every scalable child.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ey.performance.android.analytics.overlays.ITrackableOverlay;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.ContentReadyHandler;
import com.ey.performance.android.content.IContent;
import com.ey.performance.android.content.IPlayableContent;
import com.ey.performance.android.content.IScalableContent;
import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegate;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.MultiStateOverlay;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View for a state of a given overlay. Note that it is a ViewGroup because it allows us to associate more than
 * one Overlay with a given state.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    // Fields -----------------------------------------------------------------------------------------------------
    private final Article _article;
    /**
     * State definition: its id is this view's name, its parent supplies the measured size, and its
     * portrait or landscape child list supplies the children.
     */
    private final MultiStateOverlay.State _overlay;
    /**
     * Fixed at construction; picks both the child list and the bounds used for layout, so an
     * orientation change needs a new StateView.
     */
    private final Orientation _orientation;
    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;
    /**
     * Set as the parent tracker of every child that implements ITrackableOverlay.
     */
    private final OverlayTracker        _parentTracker;
    /**
     * Holds only the IOverlayView objects that the overlay factory returned, in the order they
     * were added as views; the casts to IOverlayView further down rely on this.
     */
    private final List<IContent>        _children;
    /**
     * A subclass of ContentLifecycleDelegate, built in the constructor, that forwards each event
     * to the children.
     */
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * The scaling fields are cached so that addView can hand the current scale and viewport to a
     * child added later.
     */
    private           float             _anchorScalingFactor = 1.f;
    private           float             _scalingFactor = 1.f;
    private           Rect              _childViewport = null;
    /**
     * Guards initializeChildOverlays so children are created at most once.
     */
    private           boolean           _isLoaded = false;
    /**
     * The two ready handlers are kept only in these fields; each is assigned once, when the
     * children are first loaded.
     */
    private           ContentReadyHandler _partialReadyHandler = null;
    private           ContentReadyHandler _fullReadyHandler = null;

    // Constructor ------------------------------------------------------------------------------------------------

    /**
     * Constructor.
     * @param context android Context
     * @param article the owning article
     * @param overlay the Folio Overlay state definition
     * @param store data store to collect data overlays associated with a state overlay view
     * @param orientation enum for the current display/ device orientation
     * @param tracker the event tracker associated with the parent MSO
     * @param signalFactory object used to create/ destroy signals
     */
    StateView(
            Context context,
            Article                article,
            MultiStateOverlay.State         overlay,
            final IOverlayDataStore store,
            Orientation orientation,
            OverlayFactory                 overlayFactory,
            FolioViewUtils                 folioViewUtils,
            ThreadUtils                    threadUtils,
            OverlayTracker                     tracker,
            SignalFactory signalFactory) {
        super(context);

        //
        // Assign
        //
        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = tracker;
        // Stays empty until the first in-view, near, far or outside event, so the forwarding loops
        // before that do nothing.
        _children = new ArrayList<IContent>();

        //
        // Lifecycle
        //
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            // Each of onInView, onNear, onFar and onOutside first ensures the children exist and
            // then forwards the event, so the first such event, whichever it is, builds them.
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);
                // Must run before the loop, or the first event would reach an empty child list;
                // repeat calls return at once because of _isLoaded.
                initializeChildOverlays(store);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int screenFraction, WindowLocation location) {
                super.onNear(screenFraction, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", screenFraction, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(screenFraction, location);
                }
            }

            @Override
            public void onFar(int screenFraction, WindowLocation location) {
                super.onFar(screenFraction, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", screenFraction, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(screenFraction, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);

                // The children are created even on an outside event, so they exist once any of
                // these four events has arrived.
                initializeChildOverlays(store);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            // onExitFar, onFocus and onUnfocus do not create children; if none exist yet, the loop
            // has nothing to forward.
            @Override
            public void onExitFar() {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object val, int visibility) {
                // Only VISIBLE and INVISIBLE are mapped onto child visibility blockers; GONE or
                // any other value reaches the default branch and throws.
                switch (visibility) {
                    case View.VISIBLE:
                        for (final IContent child : _children) {
                            // StateView.this is the blocker key, so it must be the same object in
                            // both branches for a remove to undo an add.
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;

                    case View.INVISIBLE:
                        for (final IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;

                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }

                // The children are blocked or unblocked before the base delegate applies the
                // visibility to this view itself.
                super.setContentVisibility(val, visibility);
            }
        };
    }  // End constructor().

    // IContent -----------------------------------------------------------------------------------------------------

    public String getName() {
        // Returns the state's id from the overlay definition.
        return _overlay.id;
    }

    // Internals ---------------------------------------------------------------------------------------------------

    /**
     * Initialize overlays for a given state. Runs only once.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore store) {
        // synchronized plus the flag make loading happen once, even if lifecycle events arrive on
        // different threads.
        if (_isLoaded == false) {
            // The flag is set before any work, so any later call, including one during loading,
            // skips the block.
            _isLoaded = true;

            boolean isPortrait = (_orientation == Orientation.PORTRAIT);
            // The orientation picks the list; a null list leaves _children empty and leads to the
            // FULL-ready branch below.
            List<Overlay> childrenToLoad = (isPortrait == true) ? _overlay.portraitChildren : _overlay.landscapeChildren;
            if (childrenToLoad != null) {
                for (final Overlay childOverlay : childrenToLoad) {
                    // The factory may return null for a child overlay, which is then skipped and
                    // never added to _children.
                    IOverlayView childView = _overlayFactory
                            .contentForOverlay(getContext(), _article, childOverlay, store, _orientation);
                    if (childView != null) {
                        _children.add(childView);
                        View view = childView.getView();
                        // The bounds are stored unscaled in the layout params; onMeasure and
                        // onLayout scale them. Example: left 100, top 50, width 200, height 80 at
                        // factor 1.5 lays out at left 150, top 75, right 450, bottom 195.
                        Rect childBounds = _folioViewUtils.getCurrentOverlayBounds(childOverlay, _orientation);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                childBounds.width(), childBounds.height());
                        layoutParams.leftMargin = childBounds.left;
                        layoutParams.topMargin = childBounds.top;
                        // ViewGroup routes this two-argument addView to the overridden
                        // three-argument addView, which applies the current scaling before
                        // attaching.
                        addView(view, layoutParams);
                        // Trackable children report under the tracker of the parent overlay.
                        if (childView instanceof ITrackableOverlay) {
                            ((ITrackableOverlay) childView).getTracker().setParent(_parentTracker);
                        }
                    }
                }
            }

            // With no children there is nothing to wait for, so the state is marked fully ready at
            // once.
            if (_children.isEmpty() == true) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
            else {
                // Partial case
                for (final IContent overlay : _children) {
                    // The _children list itself is the blocker key, so the full ready handler's
                    // remove and add calls must pass the same list.
                    overlay.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // When the children reach PARTIAL readiness, as judged by the handler, this state
                // reports FULL; if they fall back, it reports NONE.
                _partialReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener() {
                            @Override
                            public void onShowContent(Object object) {
                                // The children are now "partially" ready
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                            }

                            @Override
                            public void onHideContent(Object object) {
                                // Some of our overlays are no longer ready. Hide ourselves
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                            }
                        }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

                // Full case
                _fullReadyHandler = new ContentReadyHandler(this, _children,
                        new ContentReadyHandler.ContentReadyListener() {
                            @Override
                            public void onShowContent(Object object) {
                                // The children are shown only once all of them are fully ready, by
                                // removing the blocker added during loading.
                                for (final IContent overlay : _children) {
                                    overlay.getLifecycleDelegate().removeVisibilityBlocker(_children);
                                }
                            }

                            @Override
                            public void onHideContent(Object object) {
                                // Some of our overlays are no longer ready. Block the children again
                                for (final IContent overlay : _children) {
                                    // Re-adds the same list-keyed blocker so the children hide
                                    // again while any child is not fully ready.
                                    overlay.getLifecycleDelegate().addVisibilityBlocker(_children);
                                }
                            }
                        }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }  // End initializeChildOverlays().

    /**
     * The cast holds because _children only ever receives IOverlayView instances from the factory.
     */
    void registerChildrenForBinding(OverlayBindingActionService actionService) {
        for (final IContent content : _children) {
            IOverlayView overlayView = (IOverlayView) content;
            actionService.registerOverlay(overlayView.getArticle(), overlayView.getData(), overlayView.getView());
        }
    }

    /**
     * Mirrors registration but passes no view, only the article and data.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
        for (final IContent content : _children) {
            IOverlayView overlayView = (IOverlayView) content;
            actionService.unregisterOverlay(overlayView.getArticle(), overlayView.getData());
        }
    }

    /**
     * Handler for state transitions.
     */
    void onStateTransitionBegin(ActiveStateChange activeStateChange) {
        // BECOME_ACTIVE focuses the state, BECOME_INACTIVE only pauses playable children and
        // leaves focus unchanged, and NONE unfocuses.
        switch (activeStateChange) {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;

            case BECOME_INACTIVE:

                // Pause playable content
                for (final IContent child : _children) {
                    // Only children that implement IPlayableContent are paused; the others are
                    // left as they are.
                    if (child instanceof IPlayableContent) {
                        ((IPlayableContent) child).getPlayDelegate().pause();
                    }
                }

                break;

            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }  // End onStateTransitionBegin().

    // IContent ---------------------------------------------------------------------

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    // IContent ---------------------------------------------------------------------

    @Override
    public View getView() {
        return this;
    }

    // IContent ---------------------------------------------------------------------

    @Override
    public boolean setLayerType(int layerType) {
        // Every child is called, with no early exit, and the result is true if any one child
        // accepted the layer type; with no children it is false.
        boolean couldChangeType = false;
        for (final IContent child : _children) {
            couldChangeType = ((IOverlayView)child).setLayerType(layerType) ? true : couldChangeType;
        }

        return couldChangeType;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums the children's estimates for the given state; with no children this is 0.
        int memory = 0;
        for (final IContent child : _children) {
            memory += child.getMemoryEstimate(lifecycleState);
        }

        return memory;
    }

    // IScalableContent ---------------------------------------------------------------

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect newViewport, boolean forceLayout) {
        // Skipped when the factor is unchanged and not forced, so a new viewport alone is ignored
        // unless forceLayout is true.
        if (forceLayout == false && scalingFactor == _scalingFactor) {
            return;
        }

        _anchorScalingFactor = anchorScalingFactor;
        _childViewport = newViewport;
        _scalingFactor = scalingFactor;

        // Walks the attached View children rather than _children; only those implementing
        // IScalableContent receive the new factor.
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(anchorScalingFactor, scalingFactor, newViewport, forceLayout);
            }
        }
        // Measurement and layout read _scalingFactor, so a new pass is needed to apply it.
        requestLayout();
    }  // End setScalingFactor();

    @Override
    public void setViewportWhenScaled(Rect visibleViewport, boolean forceLayout) {
        // Stored so that children added later get this viewport through addView.
        _childViewport = visibleViewport;

        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(_childViewport, forceLayout);
            }
        }
        requestLayout();
    }

    // ViewGroup ------------------------------------------------------------------------------------------------------------

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Forcing the call makes the new child take the current scale even if its own factor
        // already matches.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured at exactly its scaled size. Example: width 200 at factor 1.5
        // gives Math.round(300.0) = 300.
        for (int i=0; i < _children.size(); ++i) {
            View child = _children.get(i).getView();

            ViewGroup.LayoutParams absLayoutParams = child.getLayoutParams();
            int childWidthSpec = Math.round(_scalingFactor * absLayoutParams.width);
            int childHeightSpec = Math.round(_scalingFactor * absLayoutParams.height);
            child.measure(
                    MeasureSpec.makeMeasureSpec(childWidthSpec, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeightSpec, MeasureSpec.EXACTLY));
        }

        // Size to the scaled bounds of the parent overlay
        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        // This view is measured from the parent overlay's bounds, not from the union of its
        // children, scaled by the same factor.
        setMeasuredDimension(
                Math.round(_scalingFactor * overlayBounds.width()),
                Math.round(_scalingFactor * overlayBounds.height()));
    }  // End onMeasure().

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Position all the children...
        for (int i=0; i < _children.size(); ++i) {
            View contentView = _children.get(i).getView();
            // GONE children keep their position untouched; INVISIBLE ones are still laid out.
            if (contentView.getVisibility() == GONE) {
                continue;
            }

            // Scale the margins and size from the child's layout params
            final ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            // Only RelativeLayout params carry the margins; every child added by
            // initializeChildOverlays has them.
            if (lp instanceof RelativeLayout.LayoutParams) {
                final RelativeLayout.LayoutParams absLayoutParams = (RelativeLayout.LayoutParams) lp;
                int contentLeft = Math.round(_scalingFactor * absLayoutParams.leftMargin);
                int contentTop = Math.round(_scalingFactor * absLayoutParams.topMargin);
                // Right and bottom are scaled from margin plus size before rounding, so the edges
                // round on their own and the size may differ by one pixel from the measured size.
                int contentRight = Math.round(_scalingFactor * (absLayoutParams.leftMargin + absLayoutParams.width));
                int contentBottom = Math.round(_scalingFactor * (absLayoutParams.topMargin + absLayoutParams.height));
                contentView.layout(contentLeft, contentTop, contentRight, contentBottom);
            }
        }
    }  // End onLayout().

    // Cross view management ---------------------------------------------------------------------------

    void resetToInitialState() {
        // Restores full opacity, which a crossfade may have animated down to 0.
        setAlpha(1.0f);
    }

    /** Flag to state the current active post operation to perform for the underlying child views */
    enum ActiveStateChange {
        /**
         * Passed to onStateTransitionBegin; each value selects one branch of its switch.
         */
        BECOME_ACTIVE,
        BECOME_INACTIVE,
        NONE
    }

}  // End class StateView.
