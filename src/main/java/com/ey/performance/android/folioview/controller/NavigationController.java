/*
 * Moves a folio and its articles to requested positions by building ScrollPosition objects from
 * tile bounds and folio dimensions, and routes navto, goto and other URIs to those moves or to
 * other activities. setCurrentFolio must run first: it stores the folio and creates the back-stack
 * manager, and most public methods throw IllegalStateException until it has. handleNavToUri
 * resolves a target article index, applies any URI fragment to that article through
 * handleFragments, then scrolls the folio with setFolioPosition. Right-binding folios and
 * horizontal articles in them run in reverse index order, so several paths mirror indices or swap
 * first and last.
 */
package com.ey.performance.android.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.ey.performance.android.InAppBrowserActivity;
import com.ey.performance.android.LibraryActivity;
import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.Tile;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.ScrollPosition;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.collection.SignalingList;
import com.ey.performance.android.utils.ExternalIntentHandler;
import com.ey.performance.android.utils.UriUtils;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance, and with it the current folio, is shared by everything injected from the same
 * graph.
 */
@Singleton
public class NavigationController {

    /**
     * Which end of an article to scroll to; callers swap FIRST and LAST for horizontal articles in
     * right-binding folios.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    /**
     * RESET_ARTICLE_POSITION makes setFolioPosition also scroll the target article to its starting
     * boundary before the folio moves.
     */
    public enum SetFolioPositionOptions {
        NONE,
        RESET_ARTICLE_POSITION
    }

    /**
     * Package-private so the generated injection adapter can assign these fields directly.
     */
    @Inject FolioViewUtils _folioViewUtils;
    @Inject FolioViewModel _folioViewModel;

    @Inject ViewControllerFactory _controllerFactory;

    @Inject ExternalIntentHandler _externalIntentHandler;

    /**
     * Volatile so a folio set on one thread is visible to others; null until setCurrentFolio,
     * which is what verifyInitialized checks.
     */
    private volatile Folio _folio = null;
    private volatile FolioBackStackManager _backStackManager = null;

    @Inject public NavigationController() {}

    /**
     * Must be called before the other navigation methods; a new folio also gets a new back-stack
     * manager, replacing this controller's reference to the previous one.
     */
    public void setCurrentFolio(Folio folio) {
        _folio = folio;
        _backStackManager = _controllerFactory.createBackStackManager(folio);
    }

    /**
     * Scrolls an article to its first or last tile: FIRST uses tile 0, LAST uses tiles.size() - 1.
     * Throws on a null article or boundary, and returns without change when no tiles exist for the
     * current orientation.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary, ScrollPosition.ScrollPositionOptions options) {

        verifyInitialized();

        if (boundary == null) {
            throw new IllegalArgumentException("boundary argument should not be null.");
        }

        if (article == null) {
            throw new IllegalArgumentException("article argument should not be null.");
        }

        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);

        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
            return;
        }

        int index = (boundary == ArticleBoundary.FIRST) ? 0 : tiles.size() - 1;

        // An empty tile list gives index -1, for which getOffsetForTileIndex returns -1 and the
        // method returns silently.
        int offset = getOffsetForTileIndex(article, index);

        if (offset < 0) {
            return;
        }

        ScrollPosition scrollPosition = new ScrollPosition(offset, index, index, index);
        scrollPosition.setOptions(options);
        article.setScrollPosition(scrollPosition, this, true);
    }

    public void setArticlePosition(Article article, ArticleBoundary boundary) {
        setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
    }

    /**
     * Scrolls the article at articleIndex to a possibly fractional page: the whole part picks the
     * tile and the fraction is how far into it. Negative pages, invalid indices, missing tiles and
     * pages at or past the tile count are logged and ignored.
     */
    public void setArticlePosition(int articleIndex, double pageNumber, boolean isRightBinding) {

        verifyInitialized();

        if (pageNumber < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex);
            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex);
            return;
        }

        Article article = _folio.getArticles().get(articleIndex);
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);

        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex);
            return;
        }

        if (pageNumber >= tiles.size()) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex);
            return;
        }

        // If we are flattened+rightbound, we have to invert the page number.
        if (isRightBinding && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            // The fraction is mirrored along with the page. With 5 tiles, page 1.25 becomes 2.75:
            // tile 2, three quarters in. A fraction inside the last page stops at tile 0.
            pageNumber = Math.max(0, tiles.size() - pageNumber - 1);
        }

        // Example for a horizontal article: page 2.25 gives tile 2 with 0.25 remaining; with that
        // tile's left edge at 1000 and width 800, the offset is 1000 + round(0.25 * 800) = 1200.
        double index = Math.floor(pageNumber);
        double remaining = pageNumber - index;

        Rect tile = tiles.get((int)index).bounds;

        // Compute the offset into this page from the remaining percentage.
        int offset;
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
            offset = tile.left + (int)Math.round(remaining * tile.width());
        } else {
            offset = tile.top + (int)Math.round(remaining * tile.height());
        }

        // The focus indices use the truncated, possibly mirrored page number, so they match the
        // tile chosen above.
        ScrollPosition scrollPosition = new ScrollPosition(offset, (int)pageNumber, (int)pageNumber, (int)pageNumber);
        // Page jumps always force a scale reset and lifecycle update, unlike the boundary variant,
        // whose options come from the caller.
        scrollPosition.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        article.setScrollPosition(scrollPosition, this, true);
    }

    public void setFolioPosition(Article article) {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * An article id not found in the folio gives index -1, which the int overload ignores.
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions options) {
        verifyInitialized();
        int pos = getArticleIndexById(_folio, article.getId());
        setFolioPosition(pos, options);
    }

    /**
     * Out-of-range positions return silently. The folio offset treats each article as one folio
     * width wide: with width 768, position 3 scrolls to 2304.
     */
    public void setFolioPosition(int pos, SetFolioPositionOptions options) {

        verifyInitialized();

        if (pos < 0 || pos >= _folio.getArticles().size())
            return;

        Article article = _folio.getArticles().get(pos);

        // The article is reset before the folio scrolls, so its start position (its last tile when
        // horizontal in a right-binding folio) is set before the folio moves to it.
        if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            setArticlePosition(
                    article,
                    isFlattenedAndRightBinding(article) ? ArticleBoundary.LAST : ArticleBoundary.FIRST,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        Dimension dimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        int offset = dimensions.width * pos;

        _folio.setScrollPosition(new ScrollPosition(offset, pos, pos, pos), this, true);
    }

    /**
     * Handles navto URIs. The authority is either an article id or "relative" with exactly one
     * path segment naming first, last, next, previous, a number, current or reset; any fragment is
     * applied to the target article before the folio moves.
     */
    public void handleNavToUri(Uri uri) {

        verifyInitialized();

        String scheme = uri.getScheme();
        if (!"navto".equalsIgnoreCase(scheme)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
            return;
        }

        String articleID = uri.getAuthority();
        // Only the absolute branch at the end uses this; an unknown id gives -1, which both
        // handleFragments and setFolioPosition ignore.
        int pos = getArticleIndexById(_folio, articleID);
        List<String> qualifierSeqments = uri.getPathSegments();
        String fragment = uri.getFragment();

        //check if it is a local navto relative to current article
        if (articleID.equalsIgnoreCase("relative") &&
                null != qualifierSeqments && qualifierSeqments.isEmpty() == false) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);
            //need to gracefully exit if the navto url has too many path segments
            if (qualifierSeqments.size() != 1) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1",
                         uri, qualifierSeqments.size());
                return;
            }
            String qualifier = qualifierSeqments.get(0);
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifier);
            // The folio's focused index is the reference point for every relative qualifier and
            // for the no-move checks below.
            int currentFolioPos = _folio.getScrollPosition().getFocusIndex();

            //navto to first article
            if (qualifier.equalsIgnoreCase("first")) {

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);

                int posOfFirstArticle = 0;
                //need to move to last article if the folio is right-binding
                if (_folio.isRightBinding()) {
                    posOfFirstArticle = _folio.getArticles().size()-1;
                }
                //no need to move if already there
                if (posOfFirstArticle == currentFolioPos) {
                    return;
                }
                //make proper navigation
                handleFragments(fragment, posOfFirstArticle);

                setFolioPosition(posOfFirstArticle, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
            }
            //navto to last article
            else if (qualifier.equalsIgnoreCase("last")) {

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, qualifier);

                int posOfLastArticle = _folio.getArticles().size()-1;
                //need to move to first article if the folio is right-binding
                if (_folio.isRightBinding()) {
                    posOfLastArticle = 0;
                }
                //no need to move if already there
                if (posOfLastArticle == currentFolioPos) {
                    return;
                }
                //make proper navigation
                handleFragments(fragment, posOfLastArticle);

                setFolioPosition(posOfLastArticle, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
            }
            //next article relative to current
            else if (qualifier.equalsIgnoreCase("next")) {

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT " +
                         "[%s] currentFolioPos [%s]", uri, qualifier,
                         _folio.getScrollPosition().getFocusIndex());

                int posOfNextArticle = currentFolioPos + 1;
                //need to move to previous article if the folio is right-binding
                if (_folio.isRightBinding()) {
                    posOfNextArticle = currentFolioPos - 1;
                }
                //no need to move if not possible
                if (isArticleIndexValid(posOfNextArticle) == false) {
                    return;
                }
                //no need to move if already there
                if (posOfNextArticle == currentFolioPos) {
                    return;
                }
                //make proper navigation
                handleFragments(fragment, posOfNextArticle);

                setFolioPosition(posOfNextArticle, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
            }
            //previous article relative to current
            else if (qualifier.equalsIgnoreCase("previous")) {

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);

                int posOfPreviousArticle = currentFolioPos - 1;
                //need to move to next article if the folio is right-binding
                if (_folio.isRightBinding()) {
                    posOfPreviousArticle = currentFolioPos + 1;
                }
                //no need to move if not possible
                if (isArticleIndexValid(posOfPreviousArticle) == false) {
                    return;
                }
                //no need to move if already there
                if (posOfPreviousArticle == currentFolioPos) {
                    return;
                }
                //make proper navigation
                handleFragments(fragment, posOfPreviousArticle);

                setFolioPosition(posOfPreviousArticle, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
            }

            //navto to some particular article
            else if (isInteger(qualifier)) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifier);
                // If Folio is right-binding, this index needs to be reversed

                int requestedArticleIndex = Integer.parseInt(qualifier);
                // Example: in a right-binding folio of 10 articles, qualifier 2 maps to index 10 -
                // 2 - 1 = 7. An invalid index or the current index returns without applying the
                // fragment.
                int posOfRequestedArticle = requestedArticleIndex;
                if (_folio.isRightBinding()) {
                    posOfRequestedArticle = _folio.getArticles().size() - requestedArticleIndex - 1;
                }
                if (isArticleIndexValid(posOfRequestedArticle) == false ||
                    posOfRequestedArticle == currentFolioPos) {
                    return;
                }
                //make proper navigation
                handleFragments(fragment, posOfRequestedArticle);

                setFolioPosition(posOfRequestedArticle,
                                 SetFolioPositionOptions.RESET_ARTICLE_POSITION);
            }

            else if (qualifier.equalsIgnoreCase("current")) {

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);

                // Only this qualifier allows next/previous page fragments. With a fragment the
                // article keeps the position the fragment set; without one it is reset to its
                // start.
                handleFragments(fragment, currentFolioPos, true);
                setFolioPosition(currentFolioPos, fragment == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
            }
            //reset the folio to its beginning
            else if (qualifier.equalsIgnoreCase("reset")) {

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifier);

                resetToBeginningOfFolio();
            }
            else {
                // Unknown qualifiers are only logged; nothing moves.
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri,
                         qualifier);
            }
        }
        else {
            // A plain navto by article id; as with "current", a fragment suppresses the article
            // reset so that the fragment's position stands.
            handleFragments(fragment, pos);
            setFolioPosition(pos, fragment == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
        }
    }

    /**
     * Calls OS to resolve URI or opens it in the in-app browser if its content is HTML or unknown
     *  @param preferInApp true to open HTML uri in application itself, but not external browser
     */
    public void handleUri(Uri uri, boolean preferInApp) {

        String contentType = UriUtils.getMimeType(uri);
        // Lowercasing with Locale.ENGLISH keeps the "html" match independent of the device locale.
        if (preferInApp &&
            (contentType == null || contentType.toLowerCase(Locale.ENGLISH).contains("html"))) {
            Activity activity = MainApplication.getCurrentActivity();

            if (activity != null) {
                Intent inAppBrowserIntent = new Intent(activity, InAppBrowserActivity.class);
                inAppBrowserIntent.putExtra("url", uri.toString());
                // REORDER_TO_FRONT brings an InAppBrowserActivity that is already running to the
                // front instead of starting another one.
                inAppBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(inAppBrowserIntent);
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the " +
                         "currentActivity is null");
            }
        } else {
            _externalIntentHandler.handleUri(uri);
        }
    }

    public void handleGoToUri(Uri uri) {

        verifyInitialized();

        String scheme = uri.getScheme();
        if (!"goto".equalsIgnoreCase(scheme)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        String path = uri.getPath();

        if (authority.compareTo("ApplicationViewState") == 0) {
            if (path.compareTo("/library") == 0)
                gotoLibrary();
        } else if (authority.compareTo("FolioNavigation") == 0) {
            if (path.compareTo("/lastview") == 0)
                goToLastSavedPosition();
        }
    }

    /**
     * Does not check for a folio, so it also works before setCurrentFolio; with no current
     * activity it only logs.
     */
    public void gotoLibrary() {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            Intent libraryIntent = new Intent(activity, LibraryActivity.class);
            // Bring an existing LibraryActivity back to the top of the stack instead of stacking a new one.
            libraryIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(libraryIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the " +
                     "currentActivity is null");
        }
    }

    /**
     * This and the next three delegate to the back-stack manager created in setCurrentFolio; the
     * folio check guards them because both are set in that same call.
     */
    public void goToLastSavedPosition() {
        verifyInitialized();
        _backStackManager.goBackToLastSavedLocation();
    }

    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();
        return _backStackManager.canGoToPreviousReadingPosition();
    }

    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return _backStackManager.getNewPositionSavedSignal();
    }

    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();
        return _backStackManager.getNavigatedBackSignal();
    }

    private void handleFragments(String fragment, int articleIndex) {
        handleFragments(fragment, articleIndex, false);
    }

    /**
     * Applies a navto fragment to one article. HTML articles take it as a named anchor. Other
     * articles accept first/last, a page number such as 2.5 (halfway into page index 2), and
     * next/previous relative to the focused page only when allowPageNavigation is set. A null
     * fragment or invalid index does nothing.
     */
    private void handleFragments(String fragment, int articleIndex, boolean allowPageNavigation) {
        if (fragment == null) {
            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.", fragment, articleIndex);
            return;
        }

        Article article = _folio.getArticles().get(articleIndex);

        if (_folioViewUtils.isCurrentArticleHTML(article)) {
            // HTML articles navigate by named anchor
            article.setNamedAnchor(fragment);
        } else {
            ArticleBoundary boundary = parseBoundary(fragment);

            if (boundary != null) {
                if (isFlattenedAndRightBinding(article)) {
                    // first/last are in reading order, so for a horizontal article in a
                    // right-binding folio they are swapped to match tile order.
                    boundary = (boundary == ArticleBoundary.FIRST) ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
                }

                setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
            }
            else if (allowPageNavigation && fragment.equalsIgnoreCase("next")) {
                // Example: a horizontal article of 5 pages in a right-binding folio, focused on
                // tile 4, reads as page 0; next gives page 1, which setArticlePosition mirrors
                // back to tile 3. A value equal to the page count passes here and is rejected by
                // setArticlePosition if it is not below the tile count.
                int nextPage = getCurrentFocusedPageNumber(article) + 1;
                if (nextPage >= 0 && nextPage <= _folioViewUtils.getCurrentArticleNumberOfPages(article)) {
                    setArticlePosition(articleIndex, nextPage, _folio.isRightBinding());
                }
            }
            else if (allowPageNavigation && fragment.equalsIgnoreCase("previous")) {
                int previousPage = getCurrentFocusedPageNumber(article) - 1;
                if (previousPage >= 0 && previousPage <= _folioViewUtils.getCurrentArticleNumberOfPages(article)) {
                    setArticlePosition(articleIndex, previousPage, _folio.isRightBinding());
                }
            } else {
                try {
                    // Any other fragment is read as a fractional page; text that does not parse as
                    // a number is logged and ignored.
                    setArticlePosition(articleIndex, Double.parseDouble(fragment), _folio.isRightBinding());
                } catch (NumberFormatException e) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
                }
            }
        }
    }

    /**
     * Returns the leading edge of the tile along the scroll axis: left for horizontal layouts and
     * top otherwise, or -1 when tiles are missing or the index is out of range.
     */
    private int getOffsetForTileIndex(Article article, int index) {

        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);

        if (tiles == null || index < 0 || index >= tiles.size()) {
            return -1;
        }

        return _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL ?
                tiles.get(index).bounds.left : tiles.get(index).bounds.top;
    }

    /**
     * Case-insensitive linear search in which the first of any duplicate ids wins; -1 means not
     * found.
     */
    private int getArticleIndexById(Folio folio, String Id) {

        SignalingList<Article> articles = folio.getArticles();
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).getId().equalsIgnoreCase(Id))
                return i;
        }
        return -1;
    }

    private void verifyInitialized() {
        if (_folio == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    /**
     * Case-insensitive; returns null for anything but first or last, which callers treat as not a
     * boundary.
     */
    private static ArticleBoundary parseBoundary(String boundary) {
        if (boundary.equalsIgnoreCase("first")) {
            return ArticleBoundary.FIRST;
        } else if (boundary.equalsIgnoreCase("last")) {
            return ArticleBoundary.LAST;
        }
        return null;
    }

    /**
     * True for anything Integer.parseInt accepts, including a leading sign, so "-1" passes here
     * and is then rejected by the index check.
     */
    private boolean isInteger(String qualifier) {
        //try to parse value as an integer
        try { Integer.parseInt(qualifier); return true; }
        catch(NumberFormatException e) { return false; }
    }

    /**
     * Also false when no folio is set, so it can be called before initialization without throwing.
     */
    private boolean isArticleIndexValid(int articleIndex) {
        return _folio != null && articleIndex >= 0 && articleIndex < _folio.getArticles().size();
    }

    /**
     * Assumes a folio is set; its only caller, handleNavToUri, has already verified that. The
     * article at the start position is reset twice, once by setFolioPosition and again in the
     * loop.
     */
    private void resetToBeginningOfFolio() {
        // First, move the overall Folio to its first article
        if (_folio.isRightBinding()) {
            setFolioPosition(_folio.getArticles().size()-1, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }
        else {
            setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }

        // Next, reset every article in the Folio to its starting boundary
        for (Article article: _folio.getArticles()) {
            setArticlePosition(
                    article,
                    isFlattenedAndRightBinding(article) ? ArticleBoundary.LAST : ArticleBoundary.FIRST,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        reopenFolioActivity();
    }

    private void reopenFolioActivity() {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            Intent newFolioIntent = new Intent(activity, FolioActivity.class);
            // If a FolioActivity is already in the task, CLEAR_TOP closes the activities above it
            // and, because SINGLE_TOP is not set, finishes and recreates that instance too.
            newFolioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newFolioIntent.putExtra("folioId", _folio.getId());
            newFolioIntent.putExtra("isResetActivity", true);
            activity.startActivity(newFolioIntent);

        }
        else{
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the " +
                     "currentActivity is null");
        }

    }

    /**
     * Returns the focused page in reading order. For a horizontal article in a right-binding
     * folio, focus index f of n pages maps to n - f - 1, so focus 4 of 5 is page 0.
     */
    private int getCurrentFocusedPageNumber(Article article) {
        ScrollPosition scrollPosition = article.getScrollPosition();
        return isFlattenedAndRightBinding(article) ?
                _folioViewUtils.getCurrentArticleNumberOfPages(article) - scrollPosition.getFocusIndex() - 1 :
                scrollPosition.getFocusIndex();
    }

    /**
     * True only for a HORIZONTAL current layout in a right-binding folio, the case in which page
     * and boundary positions are mirrored throughout this class.
     */
    private boolean isFlattenedAndRightBinding(Article article) {
        return _folio.isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL;
    }
}
