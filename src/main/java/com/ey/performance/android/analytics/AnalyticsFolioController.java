package com.ey.performance.android.analytics;

import com.ey.performance.android.content.HtmlAssetView;
import com.ey.performance.android.content.IContent;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks the current folio, article and screen, forwards impressions to TrackerService, and
 * records viewed pages in the article's bitset.
 */
@Singleton
public class AnalyticsFolioController {

    @Inject
    TrackerService _trackerService;

    @Inject
    FolioViewUtils _folioViewUtils;

    /**
     * -1 means nothing shown yet, so the first article is treated as changed.
     */
    private int _currentStackIndex = -1;

    private int _currentScreenIndex = -1;
    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * MAX_VALUE means the page count is unknown. It keeps nextClearBit(0) >= count from firing
     * end-of-article early.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;
    private HtmlAssetView _htmlView = null;
    /**
     * 0 means the HTML height is unknown. markPageViewedForHtmlContent skips work while it is 0,
     * avoiding division by zero.
     */
    private int _htmlViewHeight = 0;
    private String _folioId = null;

    /**
     * Clears the current position information (folio id, stack index, screen index, article and page information)
     */
    private void clearCurrentPosition() {
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeight = 0;
        // Detached before the reference is dropped, so the old view stops calling back into this
        // controller.
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }
        _htmlView = null;
    }

    /**
     * Passes folio-related information to the analytics tracker service so it can be included in all future dispatched
     * TrackEvents.
     * 
     * @param folio
     *            the Folio
     */
    private void updateFolioInformation(Folio folio) {
        // Only update folio information if it belongs to a different folio
        if (_folioId == null || !_folioId.equals(folio.getId())) {

            // Must run before the new id is stored, because clearCurrentPosition also nulls
            // _folioId.
            clearCurrentPosition();

            _folioId = folio.getId();
            _trackerService.setFolio(_folioId, folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
                    folio.getSubscriberType(), folio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsContentInformation(final Article article, final boolean isHtmlArticle,
            final IContent contentView) {

        // Update folio information if the folio changed.
        final Folio folio = article.getFolio();
        updateFolioInformation(folio);

        final int stackIndex = article.getIndex();

        // Right-bound folios are mirrored to compare with the scroll focus index: with 10
        // articles, stack 0 becomes screen 9.
        int screenIndex = stackIndex;
        if (folio.isRightBinding()) {
            screenIndex = (folio.getArticles().size() - 1) - stackIndex;
        }

        // Only update information if the screen index is on the target index.
        if (screenIndex == folio.getScrollPosition().getFocusIndex()) {

            // Update article if the index changed
            boolean hasArticleChanged = _currentStackIndex != stackIndex;
            if (hasArticleChanged) {
                // Must run before updatePageInformation, which reads _currentArticle.
                updateArticleInformation(stackIndex, isHtmlArticle, contentView, article, folio);
            }
            // Update page information if the article changed or if the screen index changed
            updatePageInformation(hasArticleChanged, isHtmlArticle, folio);
        }
    }

    /**
     * Updates the information about the article being displayed on the screen.
     * 
     * @param stackIndex
     *            the stack index of the article being displayed
     * @param contentView
     *            the IContent view that is displaying the content
     * @param article
     *            the article being displayed
     * @param folio
     *            the folio the article is in
     */
    private void updateArticleInformation(int stackIndex, boolean isHtmlArticle, IContent contentView, Article article,
            Folio folio) {

        // The previous HTML view is detached even if the new article is not HTML.
        if (_htmlView != null) {
            _htmlView.detachAnalyticsContentTracker();
        }

        // Pass information to the tracker service.
        _trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), stackIndex,
                _folioViewUtils.getCurrentArticleLayoutPolicy(article));

        // Update stored article information.
        _currentStackIndex = stackIndex;
        _currentArticle = article;

        if (isHtmlArticle) {
            processHtmlArticle(contentView);
        }
        else {
            _htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
        }

        // A null bitset is only logged. markPageViewed then logs and skips marking.
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    /**
     * Page count is ceil(contentHeight / viewHeight), e.g. 2500 / 1000 gives 3. If either is 0,
     * count and height are reset to unknown and the view is asked to report its height once
     * loaded.
     */
    private void processHtmlArticle(IContent contentView) {
        if (contentView instanceof HtmlAssetView) {
            _htmlView = (HtmlAssetView) contentView;

            // if the webview content is loaded, its content height will be non-zero
            int contentHeight = _htmlView.getContentHeight();
            _htmlViewHeight = _htmlView.getHeight();

            if (contentHeight > 0 && _htmlViewHeight > 0) {
                _currentArticleNumberOfPages = (int) Math.ceil((double) contentHeight / _htmlViewHeight);
            }
            else {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            }

            // if content isn't yet loaded, pass the flag to set the height of the HTML view when it becomes loaded.
            _htmlView.setAnalyticsContentTracker(this, contentHeight > 0 ? false : true);
        }
        else {
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
            _htmlView = null;
        }
    }

    /**
     * Called when the content height or the view height of the HTML view changes; updates the page count and marks
     * the currently visible page as viewed.
     */
    public void htmlContentHeightUpdated(int contentHeight, int height) {
        // Expects _htmlView to be the view that received this controller as its tracker, since its
        // scroll position is read.
        _htmlViewHeight = height;
        _currentArticleNumberOfPages = (int) Math.ceil((double) contentHeight / _htmlViewHeight);
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    /**
     * Marks the page at the given scroll position of the HTML content as viewed.
     *
     * @param scrollY
     *            the updated scroll position, in pixels
     */
    public void markPageViewedForHtmlContent(int scrollY) {
        if (_htmlViewHeight != 0) {
            // With a height of 1000, scrollY 1600 gives 1.6, which rounds to page 2. scrollY 1400
            // rounds to page 1, and with 3 pages ceil(1.4) == 2 also marks the last page.
            float scrollPageIndex = (float) scrollY / (float) _htmlViewHeight;
            int scrollPageIndexRounded = Math.round(scrollPageIndex);
            // Indexes past the last page are ignored. While the count is unknown, any index
            // passes.
            if (scrollPageIndexRounded <= _currentArticleNumberOfPages - 1) {
                markPageViewed(scrollPageIndexRounded);
                // if the user has reached the end of scrolling through the content, count this as "viewing" the last
                // page
                if (scrollPageIndex > scrollPageIndexRounded
                        && Math.ceil(scrollPageIndex) == _currentArticleNumberOfPages - 1) {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
    }

    /**
     * Updates the information about the page being displayed for the current article.
     *
     * @param hasArticleChanged
     *            whether the article has changed; used to force screen index update if true
     * @param isHtmlArticle
     *            whether the current article is an HTML article
     * @param folio
     *            the folio in which the article is contained
     */
    private void updatePageInformation(boolean hasArticleChanged, boolean isHtmlArticle, Folio folio) {
        // Smooth-scrolling articles report screen 0 for impressions.
        int screenIndex = 0;
        boolean smoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
        ScrollPosition scrollPosition = _currentArticle.getScrollPosition();

        if (!smoothscrolling) {
            screenIndex = scrollPosition.getFocusIndex();
            if (folio.isRightBinding()) {
                boolean articleIsPortrait = _folioViewUtils.articleIsPortrait(_currentArticle);
                screenIndex = AnalyticsEventHelper.adjustScreenIndexForRightBinding(screenIndex, _currentArticle, articleIsPortrait);
            }
        }

        // If the article index or screen index has changed, dispatch a screen
        // viewed impression.
        if (hasArticleChanged || _currentScreenIndex != screenIndex) {
            // Dispatched only on change, so repeated callbacks for the same screen do not
            // duplicate impressions.
            _trackerService.trackFolioContentView(screenIndex);
            _currentScreenIndex = screenIndex;
        }

        // Mark the page as viewed, if this was not an HTML article.
        if (!isHtmlArticle) {
            // If the article is using non-smooth scrolling, use the visible page.
            if (!smoothscrolling) {
                markPageViewed(screenIndex);
            }
            else {
                // If the article is using smooth scrolling, use the focused page.
                markPageViewed(scrollPosition.getFocusIndex());
            }

            // When using smooth scrolling, also mark the last page as viewed once the last content page is reached.
            if (smoothscrolling && scrollPosition.getLastIndex() == _currentArticleNumberOfPages - 1) {
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        }
        else if (_htmlView != null) {
            // HTML articles derive the page from the view's scroll position instead of the scroll
            // focus index.
            markPageViewedForHtmlContent(_htmlView.getScrollY());
        }
    }

    /**
     * Marks the page at the specified page index in the current article as viewed, and updates tracking information
     * accordingly.
     *
     * @param pageNumber
     *            the page to mark as viewed using a 0-based page index
     */
    private void markPageViewed(int pageNumber) {
        // pageNumber must be non-negative, since BitSet throws on negative indexes.
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
        }
        else if (!_pagesViewedForCurrentArticle.get(pageNumber)) {
            _pagesViewedForCurrentArticle.set(pageNumber);
            _currentArticle.pagesViewedWasModified();
            trackEndOfArticleIfNecessary();
        }
    }

    /**
     * Tracks reaching the end of an article if all pages of the current article have been viewed.
     *
     */
    private void trackEndOfArticleIfNecessary() {
        if (_pagesViewedForCurrentArticle == null) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        }
        else if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages) {
            _trackerService.trackFolioEndOfArticleReached();
        }
    }

    /**
     * Notifies the analytics folio controller that the folio is being removed, so it can clear the saved current
     * position information.
     */
    public void notifyOfRemovingFolio() {
        // If the activity is not about to be recreated due to a configuration change, clear info.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
            // Also detaches the HTML view and resets the page count to unknown.
            clearCurrentPosition();
        }
    }
}
