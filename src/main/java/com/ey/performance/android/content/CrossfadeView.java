/*
 * Stacks a required foreground content, an optional background and an optional viewport into one
 * ViewGroup, lays them all out over its full bounds, and forwards lifecycle, scaling and memory
 * calls to each child. When the foreground reports readiness, its visibility blocker is added or
 * lifted. Lifting it starts a fade-in of the foreground, which runs at once on the UI thread, is
 * posted, or is deferred until the view is attached to a window. The composite ready state follows
 * the foreground, falling back to PARTIAL when only the background can show something.
 * _crossfadeToForegroundInitiated and _needsCrossfadeOnAttach coordinate fades requested or
 * cancelled from any thread.
 */
package com.ey.performance.android.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegate;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.UiUtils;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Viewport view is optional, but must implement IScalableContent.
 * 
 * Fades the foreground view in over the optional background view once the
 * foreground becomes visible.
 */
public class CrossfadeView extends ViewGroup
            implements IContent, IScalableContent, OnImmediateScreenChangeListener {
	/**
	 * Filled by the application graph at the start of the constructor, before any child is
	 * touched; every main-thread check and UI post in this class goes through it.
	 */
	@Inject
    ThreadUtils _threadUtils;
	
    /**
     * Overrides fan each call out to the child contents before running the base behaviour, so the
     * children change state before this view does.
     */
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    protected final IContent _viewportView;
    /**
     * Fade length in milliseconds, handed to AlphaAnimation.setDuration; zero or negative skips
     * the animation and shows the foreground at once.
     */
    private final int _crossfadeDuration;
    private final Signal.Handler<IContent> _foregroundReadyHandler;
    /**
     * Assigned only when a background exists, and kept in a field for the life of the view.
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    /**
     * Null when there is no background, because then there is nothing to show or hide behind the
     * foreground.
     */
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
    
    /**
     * Set when a fade is requested off the UI thread while the view has no Handler;
     * onAttachedToWindow consumes it. It is also the lock that orders the getHandler check against
     * attachment, so a request made while detached is neither lost nor run twice.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    
    /**
     * True from a fade request until the animation ends or is cancelled; the deferred runnable
     * checks it so a cancelled request does nothing, and the foreground visibility handler checks
     * it to keep the background shown mid-fade.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
    /**
     * Last scale passed on to the children; starting at 1.0 means a first unforced call with scale
     * 1.0 does nothing.
     */
    private float _viewportViewScale = 1.0f;
    /**
     * Scratch rectangles reused under the instance lock: this view's bounds in its parent, and the
     * viewport derived for the viewport child.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);
    
    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent backgroundView,
                IContent foregroundView, IContent viewportView, SignalFactory signalFactory, 
                int crossfadeDuration) {
       super(context);
       ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
       
       // Every delegate override reads the foreground without a null check, and setScalingFactor
       // casts the viewport to IScalableContent, so both rules are enforced before any field is
       // set.
       if (foregroundView == null) {
           throw new IllegalArgumentException("Foreground view was null");
       } else if (viewportView != null && !(viewportView instanceof IScalableContent)) {
           throw new IllegalArgumentException("Viewport view must implement IScalableContent");
       }
        
       _backgroundView = backgroundView;
       _foregroundView = foregroundView;
       _viewportView = viewportView;
       _crossfadeDuration = crossfadeDuration;
       
       // Each override calls the background, then the foreground, then the viewport, skipping the
       // null optional children, and calls the base method last.
       _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
           @Override
           public void onInView() {
               if (_backgroundView != null) {
                   _backgroundView.getLifecycleDelegate().onInView();
               }
               
               _foregroundView.getLifecycleDelegate().onInView();
               
               if (_viewportView != null) {
                   _viewportView.getLifecycleDelegate().onInView();
               }
               
               super.onInView();
           }
           @Override
           public void onNear(int scrollPosition, WindowLocation windowLocation) {
               if (_backgroundView != null) {
                   _backgroundView.getLifecycleDelegate().onNear(scrollPosition, windowLocation);
               }
               
               _foregroundView.getLifecycleDelegate().onNear(scrollPosition, windowLocation);
               
               if (_viewportView != null) {
                   _viewportView.getLifecycleDelegate().onNear(scrollPosition, windowLocation);
               }
               
               super.onNear(scrollPosition, windowLocation);
           }
           @Override
           public void onFar(int scrollPosition, WindowLocation windowLocation) {
               if (_backgroundView != null) {
                   _backgroundView.getLifecycleDelegate().onFar(scrollPosition, windowLocation);
               }
               
               _foregroundView.getLifecycleDelegate().onFar(scrollPosition, windowLocation);
               
               if (_viewportView != null) {
                   _viewportView.getLifecycleDelegate().onFar(scrollPosition, windowLocation);
               }
               
               // Recomputes the composite ready state after the children have been moved to far,
               // before the base onFar runs.
               CrossfadeView.this.updateReadyState();
               super.onFar(scrollPosition, windowLocation);
           }
           @Override
           public void onOutside() {               
               if (_backgroundView != null) {
                   _backgroundView.getLifecycleDelegate().onOutside();
               }
               
               _foregroundView.getLifecycleDelegate().onOutside();
               
               if (_viewportView != null) {
                   _viewportView.getLifecycleDelegate().onOutside();
               }
               
               // Moving out of range resets this view to NONE no matter what the children report.
               setReadyState(IContentLifecycle.ReadyState.NONE);
               super.onOutside();   
           }
           @Override
           public void onExitFar() {
               if (_backgroundView != null) {
                   _backgroundView.getLifecycleDelegate().onExitFar();
               }
               
               _foregroundView.getLifecycleDelegate().onExitFar();
               
               if (_viewportView != null) {
                   _viewportView.getLifecycleDelegate().onExitFar();
               }
               
               setReadyState(IContentLifecycle.ReadyState.NONE);
               super.onExitFar();
           }
           @Override
           public boolean addVisibilityBlocker(Object visiblityBlocker) {
               // Blockers reach only the viewport and the foreground; the background is blocked by
               // the foreground visibility handler and the fade end. The result is the
               // foreground's alone.
               if (_viewportView != null) {
                   _viewportView.getLifecycleDelegate().addVisibilityBlocker(visiblityBlocker);
               }
                
               return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(visiblityBlocker);
           }
           @Override
           public boolean removeVisibilityBlocker(Object visiblityBlocker) {
               if (_viewportView != null) {
                   _viewportView.getLifecycleDelegate().removeVisibilityBlocker(visiblityBlocker);
               }
               
               // True only when removing this blocker changed the foreground's visibility, which
               // is the trigger for the fade-in.
               boolean visibilityChanged = _foregroundView.getLifecycleDelegate().removeVisibilityBlocker(visiblityBlocker);
               if (visibilityChanged) {
                   postCrossfadeToForegroundView();
               }
               
               return visibilityChanged;
           }
       };
       
       // Foreground not FULL: cancel any pending fade and block it. FULL: lift the blocker, which
       // through removeVisibilityBlocker starts the fade. For example, PARTIAL then FULL blocks
       // once and fades once.
       _foregroundReadyHandler = new Signal.Handler<IContent>() {
           @Override
           public void onDispatch(IContent readyView) {
               if (readyView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                   postCancelCrossfadeToForegroundView();
                   _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
               } else {
                   _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
               }

               updateReadyState();
           }
       };
       _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);
      
       
       if (_backgroundView != null) {
           // Children are appended in drawing order: background first,
           // then foreground, then viewport.
           addView(_backgroundView.getView(), -1);
           
           // The background's readiness only matters through the NONE fallback in
           // updateReadyState.
           _backgroundReadyHandler = new Signal.Handler<IContent>() {
               @Override
               public void onDispatch(IContent readyView) {
                   updateReadyState();
               }
           };
           _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);
           
           // Hides the background once the foreground becomes VISIBLE and shows it again when the
           // foreground turns INVISIBLE.
           _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
               @Override
               public void onDispatch(Integer content) {
                   switch (content) {
                       case View.VISIBLE:
                           // While a crossfade is running, its end hides the
                           // background instead.
                           if (!_crossfadeToForegroundInitiated.get()) {
                               _backgroundView.getLifecycleDelegate()
                                       .addVisibilityBlocker(CrossfadeView.this);
                           }
                           break;
                       case View.INVISIBLE:
                           _backgroundView.getLifecycleDelegate()
                                   .removeVisibilityBlocker(CrossfadeView.this);
                           break;
                       default:
                           // Do nothing
                   }
               }
           };
           _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal()
                   .add(_foregroundChangingVisibilityHandler);
       } else {
           _foregroundChangingVisibilityHandler = null;
       }
       
       // Added after the background so it draws above it.
       addView(_foregroundView.getView(), -1);
       
       if (_viewportView != null) {
           // the viewport view is always in front.
           addView(_viewportView.getView(), -1);
       }
   }
   
   @Override
    public IContentLifecycle getLifecycleDelegate() {
       return _lifecycleDelegate;
   }
    
   @Override
    public void onImmediateScreenEnter() {
       // Forwarded only while the foreground is not fully ready, that is, while the background is
       // what will be on screen.
       if (_backgroundView instanceof OnImmediateScreenChangeListener
               && _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
           ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
       }
   }
   
   @Override
   public void onImmediateScreenExit() {
       // Do nothing
   }
    
   /**
    * Foreground FULL or PARTIAL maps straight across; foreground NONE gives PARTIAL if a
    * background exists and is not NONE, else NONE. For example, foreground NONE with background
    * PARTIAL gives PARTIAL.
    */
   private void updateReadyState() {
       switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
           case FULL:
               _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
               break;
           case PARTIAL:
               _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
               break;
           case NONE:
               if (_backgroundView != null && _backgroundView.getLifecycleDelegate()
                       .getReadyState() != IContentLifecycle.ReadyState.NONE) {
                   _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
               } else {
                   _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
               }
               break;
       }
   }
   
   /**
    * The flag is set before any branch, so a cancel that lands before the posted runnable runs
    * clears it and the runnable then does nothing.
    */
   private void postCrossfadeToForegroundView() {
       _crossfadeToForegroundInitiated.set(true);
       
       if (_threadUtils.isMainThread()) {
           crossfadeToForegroundView();
       } else {
           // Held so that checking getHandler and recording a deferred request cannot interleave
           // with onAttachedToWindow consuming it.
           synchronized (_needsCrossfadeOnAttach) {
               if (getHandler() == null) {
                   _needsCrossfadeOnAttach.set(true);
               } else {
                   _threadUtils.postOnUiThread(_crossfadeRunnable, 0, true);
               }
           }
       }
   }
   
   /**
    * A single reusable runnable, so repeated posts always run the same fade entry point.
    */
   private final Runnable _crossfadeRunnable = new Runnable () {
       @Override
       public void run() {
           crossfadeToForegroundView();
       }
   };
   
   /**
    * Throws off the UI thread; otherwise does nothing when cancelled, animates when the duration
    * is positive, and else just clears the flag.
    */
   private void crossfadeToForegroundView() {
       if (!_threadUtils.isMainThread()) {
           throw new RuntimeException("Crossfading must be performed on the ui thread");
       } else if (!_crossfadeToForegroundInitiated.get()) {
           // Crossfade was cancelled; nothing to do here
       } else if (_crossfadeDuration > 0) {
           // Fades the foreground from fully transparent to opaque; setFillAfter keeps it opaque
           // once the animation finishes.
           AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
           alphaAnimation.setDuration(_crossfadeDuration);
           alphaAnimation.setFillAfter(true);
           alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationStart(Animation animation) {
                   // Do nothing
               }
               @Override
               public void onAnimationRepeat(Animation animation) {
                   // Do nothing
               }
               // The foreground is now opaque, so the background is hidden behind it and the
               // in-progress flag is cleared.
               @Override
               public void onAnimationEnd(Animation animation) {
                   if (_backgroundView != null) {
                       _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                   }
                   
                   _crossfadeToForegroundInitiated.set(false);
               }
           });

           // Stamping the start time with the animation clock before setAnimation makes the fade
           // count from now when the view next draws.
           alphaAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
           _foregroundView.getView().setAnimation(alphaAnimation);
           
       } else {
           _crossfadeToForegroundInitiated.set(false);
       }
   }
   
   /**
    * Mirrors postCrossfadeToForegroundView; when detached it clears a deferred request instead of
    * posting, so attachment will not start a cancelled fade.
    */
   private void postCancelCrossfadeToForegroundView() {
       if (_threadUtils.isMainThread()) {
           cancelCrossfadeToForegroundView();
       } else {
           synchronized (_needsCrossfadeOnAttach) {
               if (getHandler() == null) {
                   _needsCrossfadeOnAttach.set(false);
               } else {
                   // Posts through the view's own Handler, which exists here since getHandler was
                   // non-null.
                   post(new Runnable () {
                       @Override
                       public void run() {
                           cancelCrossfadeToForegroundView();
                       }
                   });
               }
           }
       }
   }
   
   private void cancelCrossfadeToForegroundView() {
       if (!_threadUtils.isMainThread()) {
           throw new RuntimeException("Crossfading must be performed on the ui thread");
       } else if (_crossfadeToForegroundInitiated.getAndSet(false)) {
           _foregroundView.getView().clearAnimation();
       } else {
           // Guess our crossfade was already canceled
       }
   }
   
   @Override
   protected void onAttachedToWindow() {
       super.onAttachedToWindow();
       
       synchronized (_needsCrossfadeOnAttach) {
           // getAndSet consumes the deferred request so it runs only once.
           if (_needsCrossfadeOnAttach.getAndSet(false) && _crossfadeDuration >= 0) {
               postCrossfadeToForegroundView();
           }
       }
   }
   
   @Override
    public void setScalingFactor(float pivotValue, float fitToBoundsScale, Rect viewportRect,
                boolean forceAction) {
       synchronized (this) {
           // Skipped when the scale is unchanged unless forced; a scale of zero or less is ignored
           // and leaves the stored scale as it was.
           if (forceAction || fitToBoundsScale != _viewportViewScale) {
               if (fitToBoundsScale > 0) {
                   _viewportViewScale = fitToBoundsScale;

                   // The background and foreground always receive a null viewport; only the
                   // viewport child gets a viewport rect.
                   if (_backgroundView != null) {
                       ((IScalableContent) _backgroundView)
                               .setScalingFactor(pivotValue, fitToBoundsScale, null, forceAction);
                   }

                   ((IScalableContent) _foregroundView)
                           .setScalingFactor(pivotValue, fitToBoundsScale, null, forceAction);

                   if (_viewportView != null) {
                       // Uses this view's current bounds within its parent, so the result depends
                       // on layout having already placed this view.
                       _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                       UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect,
                               viewportRect, _viewportRect);
                       ((IScalableContent) _viewportView).setScalingFactor(pivotValue,
                               fitToBoundsScale, _viewportRect, forceAction);
                   }
                   // Asks for a new layout so the children are measured and placed at the new
                   // scale.
                   requestLayout();
               }
           }
       }
   }
   
   @Override
   public void setViewportWhenScaled(Rect viewportRect, boolean forceAction) {
       synchronized (this) {
           // Only the viewport child takes a viewport, so nothing happens when there is none.
           if (_viewportView != null) {
               _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
               UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect,
                       viewportRect, _viewportRect);
               ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, forceAction);
           }
       }
   }
   
   @Override
   public View getView() {
       return this;
   }
    
   @Override
   public boolean setLayerType(int layerType) {
       // Reports false and leaves the layer type unchanged.
       return false;
   }
   
   @Override
   public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
       // The sum of the child estimates for the same state; absent optional children add nothing.
       int memEstimate = _foregroundView.getMemoryEstimate(lifecycleState);
       if (_backgroundView != null) {
           memEstimate += _backgroundView.getMemoryEstimate(lifecycleState);
       }
       if (_viewportView != null) {
           memEstimate += _viewportView.getMemoryEstimate(lifecycleState);
       }
       return memEstimate;
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // Takes the spec sizes whatever the mode; children are measured AT_MOST so they may be
       // smaller, yet onLayout still places them at full size.
       int width = MeasureSpec.getSize(widthMeasureSpec);
       int height = MeasureSpec.getSize(heightMeasureSpec);
       setMeasuredDimension(width, height);
       
       for (int i = 0; i < getChildCount(); i++) {
           View child = getChildAt(i);
           child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                   MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
       }
   }
   
   @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
       int width = getWidth();
       int height = getHeight();
       for (int i = 0; i < getChildCount(); i++) {
           View child = getChildAt(i);
           // Each child that is not GONE gets the full bounds, so the children stack exactly, in
           // the order they were added.
           if (child.getVisibility() != GONE) {
               child.layout(0, 0, width, height);
           }
       }
   }
}
