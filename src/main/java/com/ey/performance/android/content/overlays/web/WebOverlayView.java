/*
 * A web view that shows one folio web overlay. The constructor copies the overlay's uri and
 * display flags into superclass fields, creates a tracker and a lifecycle delegate, and anchors
 * scaling at the top-left corner. When the folio view scales, setScalingFactor scales this view by
 * maxScale / minScale and divides its layout size by the same factor. Scrolling is suppressed
 * while a scale gesture is in progress, and unloading stops the tracker after the superclass
 * unloads.
 */
package com.ey.performance.android.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.ey.performance.android.analytics.overlays.ITrackableOverlay;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.IScalableContent;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegateFactory;
import com.ey.performance.android.content.overlays.IOverlayDataStore;
import com.ey.performance.android.content.overlays.IOverlayView;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.WebviewOverlay;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView
{

  @Inject
  ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

  private final WebviewOverlay        _overlay;
  private final Article               _article;

  /**
   * Starts at 0, so the first setScalingFactor call with a non-zero ratio always counts as a
   * change.
   */
  private float                       _localScalingFactor;
  /**
   * Layout size captured on a scaling pass; a value below 1 counts as not yet captured and is read
   * again on the next new factor.
   */
  private int                         _origHeight;
  private int                         _origWidth;

  private final OverlayTracker _tracker;

  public WebOverlayView(Context context, final Article article, final WebviewOverlay overlay, IOverlayDataStore overlayEventProps,
                        ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory)
  {
    super(context, overlay.id, activityLifecycleService);
    _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
    _overlay = overlay;
    _article = article;
    // Cache folio specific booleans in the super class fields
    _uri = _overlay.uri;
    _scaleContentToFit = _overlay.scaleContentToFit;
    _useTransparentBackground = _overlay.useTransparentBackground;
    _userInteractionEnabled = _overlay.userInteractionEnabled;

    if (_overlay.contentDescriptionForAutomation != null)
    {
        setContentDescription(_overlay.contentDescriptionForAutomation);
    }

    // The injected factory has to be non-null by this point, because it is used inside the
    // constructor.
    _lifecycleDelegate =
      _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor,
                                                                         activityLifecycleService, signalFactory);
    _lifecycleDelegate.addVisibilityBlocker(this);

    // The reading API is enabled only when the overlay is marked as trusted content.
    setReadingApiEnabled(_overlay.isTrustedContent);

    // A pivot of (0, 0) makes setScaleX and setScaleY grow or shrink the view from its top-left
    // corner, so its origin stays put while its drawn size changes.
    setPivotX(0);
    setPivotY(0);

  }

  public WebviewOverlay getFolioOverlay()
  {
    return _overlay;
  }

  @Override
  public OverlayTracker getTracker()
  {
    return _tracker;
  }

  @Override
  public void unloadContent()
  {
    super.unloadContent();

    // The tracker is stopped only after the superclass has unloaded the content.
    _tracker.trackStop();
  }

  @Override
  public Overlay getData()
  {
    // Returns the same object as getFolioOverlay, typed as the general Overlay.
    return _overlay;
  }

  @Override
  public Article getArticle()
  {
     return _article;
  }

  @Override
  public void scrollBy(int deltaX, int deltaY)
  {
    // While the shared gesture detector reports a scale in progress, scroll requests are dropped
    // so content does not move under the gesture.
    if (!_centralGestureDetector.isScaling())
    {
      super.scrollBy(deltaX, deltaY);
    }
  }

  @Override
  public void scrollTo(int x, int y)
  {
    if (!_centralGestureDetector.isScaling())
    {
      super.scrollTo(x, y);
    }
  }

  @Override
  public void setScalingFactor(float minScale, float maxScale, Rect viewport, boolean isReverse)
  {
    super.setScalingFactor(minScale, maxScale, viewport, isReverse);

    // scaling me based on the Folio view scaling
    float old = _localScalingFactor;
    // Example: minScale 1 and maxScale 0.5 give a factor of 0.5.
    _localScalingFactor = maxScale / minScale;
    // Only do work if factor is new
    if (Float.compare(_localScalingFactor, old) != 0)
    {
      setScaleX(_localScalingFactor);
      setScaleY(_localScalingFactor);
      // save original bounds if needed
      if (getLayoutParams() != null)
      {
        if (_origHeight < 1)
        {
          // MATCH_PARENT and WRAP_CONTENT are negative, so with those values the field stays below
          // 1 and is re-read each time the factor changes.
          _origHeight = getLayoutParams().height;
        }
        if (_origWidth < 1)
        {
          _origWidth = getLayoutParams().width;
        }

        // When scaling down, increase the height and width of the view
        // so that its real size represents the actual size displayed on screen
        getLayoutParams().height = Math.round( ((float) _origHeight) / _localScalingFactor);
        // Continuing the example, a factor of 0.5 and an original 600 x 400 give layout params of
        // 1200 x 800, which setScaleX/Y(0.5) draws at 600 x 400.
        getLayoutParams().width = Math.round( ((float) _origWidth) / _localScalingFactor);
      }
    }
  }

  /**
   * The empty override means the superclass's viewport handling on scale does not run for this
   * view; setScalingFactor alone drives its size.
   */
  @Override
  public void setViewportWhenScaled(Rect viewport, boolean isReverse)
  {
    // Intentionally left empty
  }

}
