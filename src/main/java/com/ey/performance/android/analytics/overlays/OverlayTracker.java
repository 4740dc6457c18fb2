package com.ey.performance.android.analytics.overlays;

import android.graphics.Rect;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.AnalyticsEventHelper;
import com.ey.performance.android.analytics.EngagementType;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.model.Article;

import javax.inject.Inject;

/**
 * Folio Overlay Tracker logic component. Uses {@link com.ey.performance.android.analytics.TrackerService} to track
 * Folio Overlay events
 *
 */
public class OverlayTracker {

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    protected TrackerService _trackerService;

    /**
     * Computed once in the constructor; -1 when the overlay bounds were unknown, 0 while smooth
     * scrolling.
     */
    protected int _screenIndex;
    protected int _stackIndex;
    protected String _overlayName;
    protected OverlayTracker _parent;

    /**
     * When false, this tracker doesn't send its own start/stop events. User initiated starts
     * are still propagated to the parent tracker.
     */
    protected boolean _ownTrackingEnabled;
    protected OverlayType _overlayType;

    public OverlayTracker(Overlay overlay, Article article, OverlayType overlayType) {
        _overlayName = overlay.id;
        _overlayType = overlayType;
        _ownTrackingEnabled = true;
        _stackIndex = article.getIndex();

        // Injection must come before computeScreenIndex and the right binding adjustment, which
        // both read _folioViewUtils and would find it null otherwise.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _screenIndex = computeScreenIndex(overlay, article);

        // for right binding folios the screen index is adjusted by AnalyticsEventHelper
        if (article.getFolio() != null && article.getFolio().isRightBinding()) {
            _screenIndex =
                    AnalyticsEventHelper.adjustScreenIndexForRightBinding(_screenIndex, article, _folioViewUtils.articleIsPortrait(article));
        }
    }

    /**
     * Computes the Screen Index depending on the Layout of the article.
     * - While smooth scrolling the Screen Index is 0
     * - If the bounds of the overlay are unknown the Screen Index is -1
     * - In vertical layout the Screen Index is the vertical position of the overlay center in screens
     * - Otherwise it is the horizontal position of the overlay center in screens
     */
    protected int computeScreenIndex(Overlay overlay, Article article) {
        int screenIndex = 0;

        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());

            if (overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                screenIndex = -1;
            } else {
                LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(article);

                if (layoutPolicy == LayoutType.VERTICAL) {

                    // Integer division on the center: a center y of 2500 with a folio height of
                    // 1024 gives screen 2. A height of 0 throws ArithmeticException.
                    screenIndex = overlayBounds.centerY() / folioDimensions.height;
                } else  {

                    // Same with width: a center x of 1500 with a folio width of 768 gives screen
                    // 1.
                    screenIndex = overlayBounds.centerX() / folioDimensions.width;
                }
            }
        }

        return screenIndex;
    }

    public void trackView() {
        _trackerService.trackFolioOverlayView(
                _overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Sends a USER_INITIATED start naming the inner overlay as trigger, then repeats up the parent
     * chain, so every ancestor records the same innermost triggering overlay.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(
            String innerOverlayId, OverlayType innerOverlayType) {
        doOwnTrackStart(false, innerOverlayId, innerOverlayType);
        if (_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(innerOverlayId, innerOverlayType);
        }
    }

    public void trackStart(boolean isAutoStarted) {
        // This tracker's own start never carries a triggering overlay.
        doOwnTrackStart(isAutoStarted, null, null);

        // Auto starts stay local. Only user initiated starts bubble up, with this overlay as the
        // trigger.
        if (_parent != null && !isAutoStarted) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    protected void doOwnTrackStart(boolean isAutoStarted, String triggeringOverlayName, OverlayType triggeringOverlayType) {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
                    isAutoStarted ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED,
                    triggeringOverlayName, triggeringOverlayType);
        }
    }

    /**
     * Stops are never propagated to the parent.
     */
    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    /**
     * The parent chain must not loop back to this tracker, or start propagation recurses without
     * end.
     */
    public void setParent(OverlayTracker parent) {
        _parent = parent;
    }

    /**
     * When set to false this tracker no longer sends its own START/STOP events, while user
     * initiated starts are still propagated to the parent tracker.
     */
    public void setOwnTrackingEnabled(boolean enabled) {
        _ownTrackingEnabled = enabled;
    }
}
