package com.ey.performance.android.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.analytics.AnalyticsFolioController;
import com.ey.performance.android.configuration.SettingsService;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.MemoryManager;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.folioview.toc.TocListView;
import com.ey.performance.android.folioview.view.FolioDrawerLayout;
import com.ey.performance.android.folioview.view.FolioView;
import com.ey.performance.android.folioview.view.ScrollView2D;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.ScrollPosition;
import com.ey.performance.android.signal.ChangeSignalMessage;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.collection.SignalingArrayList;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.CollectionUtils;
import com.ey.performance.android.utils.DpsIterator;
import com.ey.performance.android.utils.concurrent.CalledFromWrongThreadException;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.ey.performance.android.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class FolioViewController implements ScrollView2D.ScrollListener
{
   /**
    * Sizes the arrays indexed by WindowLocation ordinal.
    */
   private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

   @Inject
   ViewFactory              _viewFactory;

   @Inject
   ViewControllerFactory    _controllerFactory;

   @Inject
   FolioViewUtils           _folioViewUtils;

   @Inject
   SettingsService          _settingsService;

   @Inject
   NavigationController     _navController;

   @Inject
   AnalyticsFolioController _analyticsFolioController;

   @Inject
   ActivityLifecycleService _activityLifecycleService;

   @Inject
   MemoryManager            _memoryManager;

   @Inject
   ThreadUtils              _threadUtils;

   @Inject
   FolioViewModel           _folioViewModel;

   @Inject
   MediaPlaybackManager     _mediaManager;

   private Folio                               _folio                           = null;
   private final boolean                       _scaleHtmlArticlesToFill;
   /**
    * Chunk indexes marked immediate by the last visibility update.
    */
   private HashSet<Integer>                    _lastVisibleWindowSet            = new HashSet<Integer>();
   private Context                             _context                         = null;
   private ScrollView2D                        _scrollView                      = null;
   private Dimension                           _scaleHtmlArticlesToFillDimension;
   private float                               _folioScale                      = 1f;
   private boolean                             _needsLifecycleWindowUpdate      = false;
   private boolean                             _activityPaused                  = false;
   /**
    * Latest scroll change received while paused; null when none is pending.
    */
   private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused         = null;
   /**
    * Pool of window locations still free during a lifecycle pass, reset at the start of each pass.
    */
   private final WindowSize                    _remainingWindowSize             = new WindowSize();
   /**
    * Owner of each window location by ordinal for the current pass, cleared at the start of each
    * pass.
    */
   private final ArticleViewController[]       _controllerAtWindowLocation      = new ArticleViewController[WINDOW_LOCATION_LENGTH];

   /**
    * The ScrollPosition property changed event was raised in the Folio.
    */
   private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
                                                                     {
                                                                        public void onDispatch(
                                                                           final ChangeSignalMessage<ScrollPosition> message)
                                                                        {
                                                                           handleScrollPositionChange(message);
                                                                        }
                                                                     };
   /**
    * Activity paused in the lifecycle service
    */
   private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
                                                                 {
                                                                    public void onDispatch(
                                                                       final Activity activity)
                                                                    {
                                                                       // Ignored once onDestroy has cleared _folio.
                                                                       if (activity instanceof FolioActivity &&
                                                                           _folio != null)
                                                                       {
                                                                          _activityPaused = true;
                                                                       }
                                                                    }
                                                                 };

   /**
    * If a change in the scroll position occurred while paused we call the scroll position handler after the activity
    * resumes.
    */
   private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>()
                                                                     {
                                                                        public void onDispatch(
                                                                           final Activity activity)
                                                                        {
                                                                           if (activity instanceof FolioActivity &&
                                                                               _folio != null)
                                                                           {
                                                                              _activityPaused = false;

                                                                              // Replays the single scroll change recorded while
                                                                              // paused.
                                                                              if (_scrollChangeWhilePaused != null)
                                                                              {
                                                                                 handleScrollPositionChange(_scrollChangeWhilePaused);
                                                                                 _scrollChangeWhilePaused = null;
                                                                              }
                                                                           }
                                                                        }
                                                                     };
   /**
    * Activity destroyed in the lifecycle service
    */
   private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
                                                                    {
                                                                       public void onDispatch(
                                                                          final Activity activity)
                                                                       {
                                                                          if (activity instanceof FolioActivity)
                                                                          {
                                                                             // Only the lifecycle and memory handlers are removed
                                                                             // here; the scroll position handler is removed in
                                                                             // onDestroy.
                                                                             _activityLifecycleService.getActivityPausedSignal()
                                                                                                      .remove(_activityPausedHandler);
                                                                             _activityLifecycleService.getActivityDestroyedSignal()
                                                                                                      .remove(_activityDestroyedHandler);

                                                                             _activityLifecycleService.getActivityPostResumedSignal()
                                                                                                      .remove(_activityPostResumeHandler);
                                                                             _memoryManager.getInvalidateReservedMemorySignal()
                                                                                           .remove(_updateContentLifecycleHandler);
                                                                          }
                                                                       }
                                                                    };

   /**
    * Memory manager determined that the memory estimates have changed, so we need to re-do the lifecycle windows of
    * content
    */
   private final Signal.Handler<Void>                          _updateContentLifecycleHandler         = new Signal.Handler<Void>()
                                                                                                      {
                                                                                                         public void onDispatch(
                                                                                                            final Void message)
                                                                                                         {
                                                                                                            // Recomputes from the folio's current position, not
                                                                                                            // from the position at the time of the memory
                                                                                                            // change. Ignored once onDestroy has cleared _folio.
                                                                                                            if (_folio != null)
                                                                                                            {
                                                                                                               updateContentLifecycleWindows(_folio.getScrollPosition());
                                                                                                            }
                                                                                                         }
                                                                                                      };

   /**
    * Container for the different content and toc views
    */
   private final FolioDrawerLayout            _drawerLayout;

   /**
    * Toc UI
    */
   private final TocListView                  _tocView;

   /**
    * Folio content UI
    */
   private final FolioView                    _folioView;

   /**
    * Active controllers by article index.
    */
   private final SparseArray<ArticleViewController> _loadedArticleControllers;

   /**
    * Disabled controllers kept for reuse, by article index; an index is never in both maps.
    */
   private final SparseArray<ArticleViewController> _unloadedArticleControllers;

   /**
    * Initializes a new instance of the FolioController class.
    *
    * @param folio   Folio to control.
    * @param context Context to use for views.
    */
   FolioViewController(Folio folio, Context context)
   {
      super();

      if (folio == null)
      {
         throw new IllegalArgumentException("Folio must not be null.");
      }

      if (context == null)
      {
         throw new IllegalArgumentException("Context must not be null.");
      }

      // Fills the @Inject fields; everything below uses them.
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _context = context;
      _folio = folio;

      // Must follow inject, since it reads _settingsService.
      _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

      _loadedArticleControllers = new SparseArray<ArticleViewController>();
      _unloadedArticleControllers = new SparseArray<ArticleViewController>();

      _drawerLayout =  _viewFactory.createFolioView(_context);

      _tocView = (TocListView)_drawerLayout.findViewById(R.id.folio_toc_list_view);

      _folioView = (FolioView)_drawerLayout.findViewById(R.id.folio_view);

      // Views are built on the first size callback because layoutFolioScrollView needs the
      // container's width and height.
      _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener()
         {
            public void onSizeChanged(int width, int height)
            {
               initializeViews(width, height);
            }
         });

      // Removed again in onDestroy.
      _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
   }

   /**
    * Initialize the views of the Folio Drawer layout once the folio view knows its size. Later size changes only log.
    * @param width Width of FolioView container
    * @param height Height of FolioView container
    */
   private void initializeViews(final int width, final int height)
   {
      // Only the first size callback builds the scroll view and registers the lifecycle and memory
      // handlers, so they are added once.
      if (_scrollView == null)
      {
         _scrollView = _viewFactory.createScrollView(_context);

         _scrollView.addScrollListener(this);
         _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
         _scrollView.setScalingEnabled(false);
         _scrollView.setDoubletapEnabled(false);

         _folioView.addView(_scrollView, 0);

         layoutFolioScrollView(width, height);

         final ScrollPosition scrollPosition = _folio.getScrollPosition();

         // When we open up a folio for the very first time we should scroll the folio to the beginning.
         if (scrollPosition.equals(ScrollPosition.BEGINNING))
         {
            if (_folio.isRightBinding())
            {
               // Right binding reads from the end, so the last list entry is the first article. At
               // least one article is needed; an empty list makes get throw.
               final Article firstArticle = _folio.getArticles().get(_folio.getArticles().size() - 1);
               _navController.setFolioPosition(firstArticle);
            }
            else
            {
               final Article firstArticle = _folio.getArticles().get(0);
               _navController.setFolioPosition(firstArticle);
            }
         }
         else
         {
            scrollToCurrentPosition();
         }

         // These are removed together when a FolioActivity is destroyed.
         _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
         _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
         _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
         _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);

         // Update the lifecycle windows for the initial position.
         _memoryManager.onLifecycleWindowsInvalidated();
      }
      else
      {
         // Rotation is not officially supported; the views are not recreated.
         DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: " +
               "Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
      }
   }

   /**
    * Handles change in scroll position in the Folio.
    *
    * @param message Event message containing the updated value.
    */
   private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message)
   {
      // Only the latest message is kept. Its old value is the position just before that change,
      // not the position at pause time, so the comparisons after resume are against that.
      if (_activityPaused)
      {
         // Activity is paused and we would rather modify the UI after re-draw.
         _scrollChangeWhilePaused = message;
      }
      else
      {
         final ScrollPosition oldValue = message.getOldValue();
         final ScrollPosition newValue = message.getNewValue();

         // If there's a change in the visible chunk range of the viewport update the immediate visibility.
         if (oldValue.getFirstIndex() != newValue.getFirstIndex() ||
             oldValue.getLastIndex() != newValue.getLastIndex())
         {
            handleImmediateVisibilityChange(newValue);
         }

         if (oldValue.getFocusIndex() != newValue.getFocusIndex())
         {
            // Window locations are assigned around the focus index, so a focus change invalidates
            // them.
            _mediaManager.onFocusArticleChanged();

            // There has been a change in the current page that we see.
            _memoryManager.onLifecycleWindowsInvalidated();
         }

         // If the position was changed from a different source (Different controller, scroll bar). Update the position of the scroll view.
         if (message.getSender() != this)
         {
            // Changes made in onScrollChanged pass this controller as sender and never reach here,
            // so the view is not pushed back to the position it just reported. Any running scroll
            // animation is ended before the jump.
            _scrollView.finishAnimation();
            scrollToCurrentPosition();
         }
      }
   }

   /**
    * Scales and positions the folio scroll view. If scaling html to the viewport dimensions, disregards the scale up
    * maximum scale setting and always scales the html to fill the viewport.
    *
    * @param width The width of the container of the ScrollView.
    * @param height The height of the container of the ScrollView.
    */
   private void layoutFolioScrollView(int width, int height)
   {
      Dimension dimension;

      // Check if the html must always scale to fill the viewport dimension
      if (_scaleHtmlArticlesToFill)
      {
         // This is the value of the viewport when html always fills.
         _scaleHtmlArticlesToFillDimension = new Dimension(width, height);
         dimension = _scaleHtmlArticlesToFillDimension;

         // Register the viewport dimension with the folio.
         _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
      }
      else
      {
         dimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
      }

      int folioWidth = dimension.width;
      int folioHeight = dimension.height;

      float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();

      float widthRatio = (float)width / ((float)dimension.width);
      float heightRatio = (float)height / ((float)dimension.height);

      // Scale is the smaller fit ratio, capped by the setting. Example: viewport 1536x2048, folio
      // 768x1024 and maximum 1.5 give ratios 2 and 2, so scale 1.5 and a centered 1152x1536 view.
      // The cap only limits growth; a viewport smaller than the folio still scales below 1. In
      // fill mode the dimension equals the viewport, so the scale is 1.
      _folioScale = _scaleHtmlArticlesToFill
         ? 1f
         : Math.min(Math.min(widthRatio, heightRatio), scaleUpFoliosMaximum);

      _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

      int scaledWidth = Math.round(_folioScale * (float)dimension.width);
      int scaledHeight = Math.round(_folioScale * (float)dimension.height);

      _scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, scaledWidth, scaledHeight), true);

      FrameLayout.LayoutParams folioScrollViewParams =
         new FrameLayout.LayoutParams(scaledWidth,
                                      scaledHeight,
                                      Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

      _scrollView.setLayoutParams(folioScrollViewParams);

      float friction = 1f;
      // Scrollable content is given in unscaled folio units, with one chunk per article, each the
      // folio width, snapping horizontally only.
      int scrollableWidth = dimension.width;
      int scrollableHeight = dimension.height;
      int numChunks = _folio.getArticles().size();

      _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                                                   scrollableWidth,
                                                   numChunks,
                                                   scrollableHeight,
                                                   friction);
   }

   /**
    * Gets an indication if html articles should be scaled to try to fill the viewport as much as possible.
    * @return TRUE if so.
    */
   private boolean getScaleHtmlArticlesToFill()
   {
      Boolean bool = _settingsService.getBoolean("ScaleHtmlArticlesToFill");

      // A missing setting counts as false. It is read once in the constructor, so later setting
      // changes do not apply to this controller.
      return bool != null && bool;
   }

   /**
    * Gets the maximum limit to which a folio can scale up.
    * @return Value greater than or equal to 1.  Returns 1 if not set.
    */
   private float getScaleUpFoliosMaximum()
   {
      Float f = _settingsService.getFloat("ScaleUpFoliosMaximum");

      // Minimum scale is always 1
      float value = Math.max((f == null ? 1f : f.floatValue()), 1f);

      return value;
   }

   /**
    * Iterate through the article controllers and set their content lifecycle. Use breadth first search to determine
    * which content to "warm up" first. This method may call disable on existing ArticleControllers.
    * @param scrollPosition Current folio scroll position
    */
   private void updateContentLifecycleWindows(final ScrollPosition scrollPosition)
   {
      if (!_threadUtils.isMainThread())
      {
         throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
      }

      // A pass already in progress, including this method's own, must not be re-entered. The flag
      // makes the end of the current pass run another update.
      if (_memoryManager.isMemoryPassActive())
      {
         // Schedule an update
         _needsLifecycleWindowUpdate = true;
         return;
      }

      _memoryManager.startMemoryPass();
      _remainingWindowSize.setLocationsToInitialValues();

      for(int i = 0; i < _controllerAtWindowLocation.length; i++)
      {
         _controllerAtWindowLocation[i] = null;
      }

      // Don't use the sparse set version! We want to find the leftover articles in this set!
      final Set<ArticleViewController> currentControllers = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
      final Set<ArticleViewController> lifecycleControllers = new HashSet<ArticleViewController>();

      final SignalingArrayList<Article> articles = _folio.getArticles();
      final int focusIndex = scrollPosition.getFocusIndex();

      // Used if we need to wrap around to the other side looking for controllers to add lifecycle to.
      int highestIndexFilled = focusIndex;
      int lowestIndexFilled = focusIndex;

      DpsIterator<Article> iter = new DpsIterator<Article>(articles,
                                                                                                   focusIndex,
                                                                                                   DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST,
                                                                                                   false);

      while(iter.hasNext())
      {
         final int indexOfNextItem = iter.getIndexOfNextItem();

         if (indexOfNextItem > focusIndex)
         {
            highestIndexFilled = indexOfNextItem;
         }
         else if (indexOfNextItem < focusIndex)
         {
            lowestIndexFilled = indexOfNextItem;
         }

         final Article curArticle = iter.next();

         // Skip this article since we have already filled the side of the article index
         if ((indexOfNextItem > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) ||
             (indexOfNextItem < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()))
         {
            continue;
         }

         int distanceFromFocus;

         if(_folio.isRightBinding())
         {
            // For right binding the index is mirrored before subtracting. Example: 10 articles,
            // index 7 and focus 1 give (10 - 7 - 1) - 1 = 1.
            distanceFromFocus = (articles.size() - curArticle.getIndex() -1) - focusIndex;
         }
         else
         {
            distanceFromFocus = curArticle.getIndex() - focusIndex;
         }

         final ArticleViewController updateController =
            getArticleController(curArticle, indexOfNextItem, distanceFromFocus, (distanceFromFocus == 0));

         // This controller is still in use, so it is not stale
         currentControllers.remove(updateController);

         // Determines what window location should be given to this controller.
         final WindowSize controllerRequestSize = updateController.getWindowSize();

         // The focus article may take any remaining location and always gets IN_VIEW. Articles to
         // the right may only take right side locations, and those to the left only left side
         // ones.
         if (indexOfNextItem == focusIndex)
         {
            controllerRequestSize.copyEnabledWindowLocations(_remainingWindowSize);
            controllerRequestSize.setCenterLocation(WindowLocation.IN_VIEW);
         }
         else if (indexOfNextItem > focusIndex)
         {
            controllerRequestSize.copyEnabledRightWindowLocations(_remainingWindowSize);
         }
         else
         {
            controllerRequestSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
         }

         updateController.updateWindowSize(controllerRequestSize);
         // Whatever the request holds after updateWindowSize is taken out of the pool, so no
         // location is offered to a later controller.
         _remainingWindowSize.disableFrom(controllerRequestSize);

         // Set the article controller at the location requested by that controller.
         for(WindowLocation location : WindowLocation.values())
         {
            if (controllerRequestSize.get(location))
            {
               final int locIdx = location.ordinal();

               // Each location has at most one owner per pass. A second owner means the pool and
               // the requests disagree.
               if (_controllerAtWindowLocation[locIdx] != null)
               {
                  throw new IllegalStateException("Article controller was not null at location " + location);
               }

               _controllerAtWindowLocation[locIdx] = updateController;
               lifecycleControllers.add(updateController);
            }
         }

         // Break if there is no more space
         if (indexOfNextItem == focusIndex)
         {
            // If there are no more windows remaining we are done. All content windows have been filled.
            if (!_remainingWindowSize.containsEnabledWindowLocation())
            {
               break;
            }
         }
         // There can still be content on the left side but we need to wrap around and fill it
         else if (indexOfNextItem > focusIndex)
         {
            // If there is remaining content on the left side we need to keep looking and try to add lifecycles
            if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() && !(lowestIndexFilled > 0 &&
                _remainingWindowSize.containsEnabledLeftSideWindowLocation()))
            {
               break;
            }
         }
         // Left side: stop unless content remains on the right with free right side windows.
         else
         {
            if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() && !(highestIndexFilled < articles.size()-1
                && _remainingWindowSize.containsEnabledRightSideWindowLocation()))
            {
               break;
            }
         }
      }

      // These are stale controllers that were not reached by the loop above
      for(ArticleViewController controller : currentControllers)
      {
         disableArticleController(controller);
      }

      // These controllers have had a lifecycle set at some location from the loop that filled content locations.
      // Start the warming up the content of the new set of lifecycle controllers.
      for (ArticleViewController controller : lifecycleControllers)
      {
         controller.onLifecycleUpdateStarting();
      }

      // Have each article controller know its distance from the focused article.
      for (ArticleViewController controller : lifecycleControllers)
      {
         // A plain index difference, the same for both binding directions. Only controllers other
         // than the focus one have their article scale reset.
         int currentDistanceFromFocus = controller.getIndex() - focusIndex;
         controller.setDistanceFromFocusArticle(currentDistanceFromFocus, (currentDistanceFromFocus == 0));

         if (currentDistanceFromFocus != 0)
         {
            controller.setArticleScaleToDefault();
         }
      }

      // First window location that did not fit in the memory estimates; the length if all fit.
      int leftMostContentLifeycle = WINDOW_LOCATION_LENGTH;

      // Notify controller and inform them they have been given an estimate for a lifecycle window.
      for (int i = 0; i < WINDOW_LOCATION_LENGTH; i++)
      {
         final ArticleViewController controller = _controllerAtWindowLocation[i];

         if (controller != null)
         {
            if (!controller.addMemoryEstimate(WindowLocation.values()[i]))
            {
               DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. " +
                  "Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[i]);
               leftMostContentLifeycle = i;
               break;
            }
         }
      }

      // Content that did not fit in the memory estimates gets lifecycle FAR, from the first location that did not fit
      // up to WINDOW_LOCATION_LENGTH
      for (int i = leftMostContentLifeycle; i < WINDOW_LOCATION_LENGTH; i++)
      {
         final ArticleViewController controller = _controllerAtWindowLocation[i];

         if (controller != null)
         {
            controller.setContentLifecycle(WindowLocation.values()[i], IContentLifecycle.LifecycleState.FAR);
         }
      }

      // Set content lifecycles on the content that fit in the memory estimates.
      for (int i = 0; i < leftMostContentLifeycle; i++)
      {
         final ArticleViewController controller = _controllerAtWindowLocation[i];

         if (controller != null)
         {
            final WindowLocation location = WindowLocation.values()[i];
            controller.setContentLifecycle(location, location.getLifecycleState());
         }
      }

      // The pass must end before the rerun below, otherwise the rerun would see an active pass and
      // only set the flag again.
      _memoryManager.endMemoryPass();

      // This can happen when a memory estimate changes while we are looping.
      if (_needsLifecycleWindowUpdate)
      {
         //Prevent loops, only have one more refresh
         _needsLifecycleWindowUpdate = false;

         DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");

         updateContentLifecycleWindows(_folio.getScrollPosition());
      }
   }

   /**
    * Iterates over the various ScrollPositions and manages whether or not articles are immediate or not.
    * @param scrollPosition New scroll position
    */
   private void handleImmediateVisibilityChange(final ScrollPosition scrollPosition)
   {
      // Swaps the sets: the old one becomes the list to clear and the new one collects this range.
      // Example: last visible {2, 3} and new range 3 to 4 mark 3 and 4 immediate and clear 2.
      final Set<Integer> noLongerVisibleIndexes = _lastVisibleWindowSet;
      _lastVisibleWindowSet = new HashSet<Integer>();

      // Set the new visible controllers to immediate=true
      for (int index = scrollPosition.getFirstIndex(); index <= scrollPosition.getLastIndex(); index++)
      {
         // Visible indexes get a controller created or re-enabled if needed, even outside the
         // lifecycle windows.
         final ArticleViewController controller =
            getArticleController(_folio.getArticles().get(index), index, index - scrollPosition.getFocusIndex(), true);

         controller.setImmediateVisibility(true);

         // So that the set does not contain visible items
         noLongerVisibleIndexes.remove(index);

         _lastVisibleWindowSet.add(index);
      }

      // Now mark items that are no longer visible as immediate=false
      for(Integer index : noLongerVisibleIndexes)
      {
         // An index already disabled has no loaded controller and is skipped.
         final ArticleViewController controller = _loadedArticleControllers.get(index);

         if (controller != null)
         {
            controller.setImmediateVisibility(false);
         }
      }
   }

   /**
    * Handle the scroll changed events coming from the scroll view.
    *
    * @param scrollX The new scroll X value.
    * @param scrollY The new scroll Y value.
    * @param oldScrollX The old scroll X value.
    * @param oldScrollY The old scroll Y value.
    */
   public void onScrollChanged(View view,
                               int scrollX,
                               int scrollY,
                               int oldScrollX,
                               int oldScrollY)
   {
      int firstScrollChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
      int lastScrollChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
      // Focus only moves once the viewport has left it on one side. Example with focus 2: chunks 3
      // to 4 visible give focus 3, chunks 2 to 3 or 1 to 2 keep 2, and chunk 1 alone gives 1.
      int focusChunkIndex = _folio.getScrollPosition().getFocusIndex();

      // Move the focus when the visible chunks have moved past the current focus.
      if (firstScrollChunkIndex >= focusChunkIndex && lastScrollChunkIndex > focusChunkIndex)
      {
         focusChunkIndex = firstScrollChunkIndex;
      }
      else if (firstScrollChunkIndex < focusChunkIndex && lastScrollChunkIndex <= focusChunkIndex)
      {
         focusChunkIndex = lastScrollChunkIndex;
      }

      ScrollPosition newScrollPosition = new ScrollPosition(scrollX,
                                                            firstScrollChunkIndex,
                                                            lastScrollChunkIndex,
                                                            focusChunkIndex);

      // Passing this as sender lets handleScrollPositionChange skip scrolling the view back.
      _folio.setScrollPosition(newScrollPosition, this, false);
   }

   /**
    * Gets the view for the folio controller.
    *
    * @return View for the folio controller.
    */
   public View getView()
   {
      return _drawerLayout;
   }

   /**
    * Destroys the view controller and any controllers it controls.  Calling this also disconnects the
    * signal handlers to this controller.
    */
   public void onDestroy()
   {
      // Unregister event handlers.
      if (_folio != null)
      {
         _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
         // Cleared so the pause and resume handlers ignore later events.
         _folio = null;
      }

      if (_tocView != null)
      {
         _tocView.onDestroy();
      }

      // Iterates a copy because disableArticleController removes entries from
      // _loadedArticleControllers, which would shift valueAt positions. Disabled controllers end
      // up in _unloadedArticleControllers.
      SparseArray<ArticleViewController> articleControllerClone = _loadedArticleControllers.clone();

      for (int i = 0; i < articleControllerClone.size(); i++)
      {
         disableArticleController(articleControllerClone.valueAt(i));
      }

      articleControllerClone.clear();

     _analyticsFolioController.notifyOfRemovingFolio();
   }

   /**
    * Disables an article controller. Once a controller is disabled it is stored for possible upcoming reuse.
    * @param controller Controller to disable.
    */
   private void disableArticleController(ArticleViewController controller)
   {
      // Content is removed first, so it is gone even if a check below throws. The index must be
      // loaded and not yet unloaded; a controller is held in exactly one of the two maps.
      controller.removeContentAndDisableController();

      final int controllerIndex = controller.getIndex();

      if (_loadedArticleControllers.get(controllerIndex) == null)
      {
         throw new IllegalStateException("Cannot remove article at index " + controllerIndex + ". Controller not found.");
      }
      else
      {
         _loadedArticleControllers.remove(controllerIndex);
      }

      if (_unloadedArticleControllers.get(controllerIndex) != null)
      {
         throw new IllegalStateException(
            "We already created a controller for article with index " + controllerIndex);
      }
      else
      {
         // Put the unloaded controller in the unloaded collection
         _unloadedArticleControllers.put(controllerIndex, controller);
      }
   }

   /**
    * Get or create an article controller for this index.
    *
    * @param articleIndex The index of content.
    * @return ArticleViewController that deals with the specified index.
    */
   private ArticleViewController getArticleController(final Article article,
                                               final int articleIndex,
                                               final int relativePosition,
                                               final boolean isCurrent)
   {
      // Lookup order is loaded, then the disabled cache, then a new controller. Every path ends
      // with the controller in _loadedArticleControllers.
      ArticleViewController controller = _loadedArticleControllers.get(articleIndex);

      if (controller == null)
      {
         controller = _unloadedArticleControllers.get(articleIndex);

         if (controller == null)
         {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", articleIndex, article.getId());

            controller = _controllerFactory.createArticleController(article,
                                                                    articleIndex,
                                                                    _context,
                                                                    relativePosition,
                                                                    isCurrent,
                                                                    _folioScale,
                                                                    _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);

            final Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

            RelativeLayout.LayoutParams viewLayoutParams;

            if (_scaleHtmlArticlesToFill)
            {
               // Html must always fill the viewport so set the size of the view to the viewport dimensions
               viewLayoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width,
                                                                  _scaleHtmlArticlesToFillDimension.height);
               // Articles sit side by side in one row, with a left margin of width times index.
               // Example: width 768 and index 3 give 2304.
               viewLayoutParams.leftMargin = _scaleHtmlArticlesToFillDimension.width * articleIndex;
            }
            else
            {
               viewLayoutParams = new RelativeLayout.LayoutParams(folioDimensions.width, folioDimensions.height);
               viewLayoutParams.leftMargin = folioDimensions.width * articleIndex;
            }
            controller.getView().setId(articleIndex);

            // Needs _scrollView, which initializeViews creates.
            _scrollView.addView(controller.getView(), viewLayoutParams);

            updateFlattenedArticlePosition(controller, relativePosition);
         }
         else
         {
            // Controller has been created before, but disabled.  Unload it from the disabled cache
            // and put it in the loaded list.
            _unloadedArticleControllers.remove(articleIndex);

            // Tell the controller it has been enabled
            controller.enableController();

            updateFlattenedArticlePosition(controller, relativePosition);

            // New controllers get distance and focus through the factory; reused ones need them
            // set here.
            controller.setDistanceFromFocusArticle(relativePosition, isCurrent);
         }

         _loadedArticleControllers.put(articleIndex, controller);
      }
      else
      {
         updateFlattenedArticlePosition(controller, relativePosition);
      }

      return controller;
   }

   /**
    * Update the position of article controllers on the right and left. If an article is scaling horizontally the
    * FolioViewController needs to know to position priors and next article controllers properly.
    * @param controller Controller to position.
    * @param position Position from the focusIndex
    */
   private void updateFlattenedArticlePosition(final ArticleViewController controller, final int position)
   {
      // Do not update the focus article.
      if (position != 0)
      {
         final Article currentArticle = controller.getArticle();

         // Only horizontal layouts move. Articles left of the focus are set to their LAST boundary
         // and those to the right to their FIRST, so the edge next to the focus article is the one
         // shown.
         if (position < 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle) == LayoutType.HORIZONTAL)
         {
            _navController.setArticlePosition(currentArticle, NavigationController.ArticleBoundary.LAST);
         }
         else if (position > 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle) == LayoutType.HORIZONTAL)
         {
            _navController.setArticlePosition(currentArticle, NavigationController.ArticleBoundary.FIRST);
         }
      }
   }

   /**
    * Scrolls the content to the current position of the model.
    */
   private void scrollToCurrentPosition()
   {
      // Uses the unscaled folio width. Example: width 768 and focus 4 give 3072.
      Dimension d = _folioViewUtils.getCurrentFolioDimensions(_folio);
      int position = d.width * _folio.getScrollPosition().getFocusIndex();
      _scrollView.scrollToScaledPosition(position, 0);
   }
}
