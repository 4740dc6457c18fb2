package com.ey.performance.android.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.content.MemoryManager;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.folioview.view.ArticleInfoView;
import com.ey.performance.android.folioview.view.ArticleView;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.PropertyChange;
import com.ey.performance.android.model.ScrollPosition;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.ey.performance.android.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * ArticleViewController handles the space in which a single article and its content are displayed. It also listens to
 * the article changes and tells the content controller to display the most current views.
 *
 */
public class ArticleViewController {

	/**
	 * Filled by the injection call inside the constructor; nothing below may use these fields
	 * before that call.
	 */
	@Inject
	ViewControllerFactory _controllerFactory;

	@Inject
	ViewFactory _viewFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	MemoryManager _memoryManager;

	@Inject
	NavigationController _navController;

	// Article information
	private Article _article = null;
	private int _index = -1;
	private Context _context = null;

	// Controllers
	private ArticleContentViewController _contentController = null;

	// Various information
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	private Dimension _scaleHtmlArticlesToFillDimension = null;
	private WindowSize _windowSize = new WindowSize();
	private float _scale = 1.0f;

	// UI
	private final ArticleView _articleView;
	private ArticleInfoView _articleInfoView;

	// Handler for displaying the appropriate content after the asset loaded
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		// Posted to the UI thread by the change handler, because displaying content adds and
		// removes views.
		@Override
		public void run() {
			displayArticleContent();

			// Now that more content might be displayed we need to check if there is any more memory to allocate for tiles
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	};

	// Signal handlers
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(final List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> change : changes) {
				// Only the manifest-loaded change matters; the loop stops at the first one, so
				// content is posted at most once per dispatch.
				if (change.getPropertyName().equals("isArticleManifestLoaded")) {
					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());

					// Repeats the right-binding reset done in initContentViews, now that the
					// manifest is loaded.
					if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
						resetRightBindingPositionToBeginning();
					}

					_threadUtils.runOnUiThread(_updateArticleContentRunnable);
					break;
				}
			}
		}
	};

	/**
	 * Class constructor.
	 *
	 * @param article
	 *            The associated article
	 * @param index
	 *            The index of the article in the folio
	 * @param context
	 *            This pointer to the object's context ( or parent context)
	 * @param distanceFromFocusArticle
	 *            The distance of this article from focus article
	 * @param visibleToUser
	 *            The visible flag of the article view
	 * @param scale
	 *            The scale factor to use when displaying the article content
	 * @param scaleHtmlArticlesToFillDimension
	 *            If non-null, indicates that html articles should be scaled to fill this dimension.
	 */
	ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale,
			Dimension scaleHtmlArticlesToFillDimension) {
		// Sanity check
		if (article == null || context == null) {
			// Both are used right away to inject, build views and read the article state.
			throw new IllegalArgumentException("Article and Context must not be null");
		}

		// Perform any initializations
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// Injected fields are already set here; _viewFactory just below and the other helpers in
		// initContentViews depend on them.
		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;

		// Create views
		_articleView = _viewFactory.createArticleView(_context);

		// Some checkings and initializations
		initContentViews();
	}

	/***************************************************************
	 * Initialize ArticleView contents *
	 ***************************************************************/

	private void initContentViews() {
		// If the article is already loaded, go ahead and display it
		boolean wasArticleManifestLoadedOnStartup = _article.isArticleManifestLoaded();
		// The flag is kept so a load that happens before the handler is registered can still be
		// caught below.
		if (wasArticleManifestLoadedOnStartup) {
			displayArticleContent();
		}

		// Right binding articles starting at the beginning need their position moved to the proper boundary
		if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
			resetRightBindingPositionToBeginning();
		}

		// Register for other signals
		addSignalHandlers();

		// Check again if there is any change while adding the signal handlers
		if (!wasArticleManifestLoadedOnStartup && _article.isArticleManifestLoaded()) {
			// The saved flag stops a second display when content was already shown above.
			displayArticleContent();
		}

		// Locked on this, like displayArticleContent, so the placeholder is never added while or
		// after the content controller is created.
		synchronized (this) {
			if (!_article.isArticleManifestLoaded() && _contentController == null) {
				// Simple case where asset is not loaded and we don't have any loaded tiles yet.
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, then added to the article view; displayArticleContent
				// removes it once tiles exist.
				_articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.article_info_view, null);
				_articleInfoView.setArticle(_article);
				_articleView.addView(_articleInfoView);
			}
		}
	}

	/***************************************************************
	 * Signal handlers *
	 ***************************************************************/

	private void addSignalHandlers() {
		// Paired with removeSignalHandlers; enableController adds the handler back after
		// removeContentAndDisableController.
		_article.getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers() {
		_article.getChangedSignal().remove(_changeHandler);
	}

	/***************************************************************
	 * Set the right binding position to the beginning of the horizontal article *
	 ***************************************************************/

	private void resetRightBindingPositionToBeginning() {
		// Right-binding horizontal articles start at their last boundary; any other case starts at
		// the first. For example, right binding with HORIZONTAL gives LAST, right binding with
		// VERTICAL gives FIRST.
		_navController.setArticlePosition(_article,
				(_article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL) ? NavigationController.ArticleBoundary.LAST
						: NavigationController.ArticleBoundary.FIRST);
	}

	/***************************************************************
	 * Display the appropriate view for the article content *
	 ***************************************************************/

	void displayArticleContent() {
		// An existing controller is only refreshed. A new one is created only once tiles exist, so
		// a call made earlier does nothing.
		if (_contentController != null) {
			_contentController.updateContent();
		} else if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
			synchronized (this) {
				// Clear out views
				if (_articleInfoView != null) {
					// removeAllViews drops every child of the article view, clearing the
					// placeholder before the content view replaces it.
					_articleView.removeAllViews();

					_articleInfoView.removeContent();
					_articleInfoView = null;
				}

				// Create and add the content controller view
				_contentController = _controllerFactory.createArticleContentController(_article, _context, _distanceFromFocusArticle,
						_visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);

				View contentView = _contentController.getView();

				_articleView.addView(contentView);
			}
		}
	}

	/***************************************************************
	 * Get the associated article *
	 ***************************************************************/

	public Article getArticle() {
		return _article;
	}

	/***************************************************************
	 * Remove all content of this controller to save some memory, used in * * place of releasing the controller *
	 ***************************************************************/

	public void removeContentAndDisableController() {
		// Stop listening to article changes while disabled
		removeSignalHandlers();

		// Remove some stuff
		if (_contentController != null) {
			// The controller reference is kept, not released, so enableController can restore the
			// same one.
			_contentController.removeContentAndDisableController();
		}
	}

	public void enableController() {
		// Reconnect the signal handlers removed during content removal
		addSignalHandlers();
		// Runs before enabling, so a controller that was never created can be built now if tiles
		// have since become available.
		displayArticleContent();

		if (_contentController != null) {
			_contentController.enableController();
		}
	}

	/***************************************************************
	 * Update the position in the article list, and visible flag *
	 ***************************************************************/

	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;

		// At most one of the two exists at a time: the placeholder is only created without a
		// controller and is cleared when one is made.
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser);
		} else if (_articleInfoView != null) {
			_articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
		}
	}

	/***************************************************************
	 * Immediately sets the correct lifecycle values of the view when jumping to an article *
	 ***************************************************************/

	void setImmediateVisibility(boolean visibleToUser) {
		// Nothing happens when the flag is unchanged, so repeated calls never reach the content
		// controller.
		if (_visibleToUser != visibleToUser) {
			_visibleToUser = visibleToUser;

			if (_contentController != null) {
				_contentController.setImmediateVisibility(visibleToUser);
			}
		}
	}

	int getIndex() {
		return _index;
	}

	void onLifecycleUpdateStarting() {
		if (_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	void updateWindowSize(WindowSize windowSize) {
		if (_contentController == null) {
			// Without a content controller, one vertical slice is consumed in its place.
			windowSize.consumeVerticalSlice();
		} else {
			_contentController.updateWindowSize(windowSize);
		}
	}

	WindowSize getWindowSize() {
		return _windowSize;
	}

	boolean addMemoryEstimate(WindowLocation location) {
		// With no content controller there is nothing to estimate, so this reports true.
		return _contentController == null ? true : _contentController.addMemoryEstimate(location);
	}

	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycle) {
		// Ignored until a content controller exists.
		if (_contentController != null) {
			_contentController.setContentLifecycle(location, lifecycle);
		}
	}

    /**
     * Reset the article zoom scale to the default.
     */
	public void setArticleScaleToDefault() {
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	/***************************************************************
	 * Get the view associated to this controller *
	 ***************************************************************/

	public View getView() {
		return _articleView;
	}
}
