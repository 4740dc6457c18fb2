package com.ey.performance.android.content;

import static android.os.SystemClock.uptimeMillis;
import static com.ey.performance.android.debug.log.DpsLogCategory.FOLIO_VIEW;
import static com.ey.performance.android.debug.log.DpsLogCategory.PERFORMANCE;

import android.content.Context;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.content.LoadPriority.ContentType;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegate;
import com.ey.performance.android.content.delegates.IContentLifecycle.LifecycleState;
import com.ey.performance.android.content.delegates.IContentLifecycle.ReadyState;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.BitmapUtils;
import com.ey.performance.android.utils.UiUtils;
import com.ey.performance.android.utils.concurrent.CalledFromWrongThreadException;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * View used to display {@link Asset}s
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

	/**
	 * These fields are package-private because AssetView$$InjectAdapter assigns them directly.
	 * They stay null until inject() runs in the constructor.
	 */
	@Inject ThreadUtils _threadUtils;
	@Inject MemoryManager _memoryManager;
	@Inject BitmapUtils _bitmapUtils;
	@Inject FolioViewModel _folioViewModel;

	public static enum ThreadPreference {
		MAIN,
		BACKGROUND;
	}

	/**
	 * The type tests against PdfAsset in the constructor decide both the anchor scale and the
	 * bitmap config used for the memory estimate.
	 */
	protected final Asset _asset;
	protected final AbstractRenderer _renderer;
	protected final ContentType _contentType;
	protected final Rect _currentViewport = new Rect();

	private final int _memoryEstimate;	
	protected final ContentLifecycleDelegate _lifecycleDelegate;

	private ListenableFuture<RefCountedBitmap> _future = null;

	// _postedBitmap is the bitmap received from the renderer; onDraw moves it over to _canvasBitmap.
	protected RefCountedBitmap _postedBitmap = null;
	// _canvasBitmap is the bitmap drawn in onDraw; it is released in cancelAndReset
	protected RefCountedBitmap _canvasBitmap = null;

	/** Keeps track of the scaling factor used for this asset */
	protected float _scalingFactor = 1;

	/** Multiplier applied to the incoming scaling factors. */
	protected float _scalingFactorAdjuster = 1;

	/** Anchor scaling factor for the asset view. */
	protected float _anchorScalingFactor = 1;

	/** Flag that is true while the page view is scaling. */
	private boolean _scaleActive = false;

	/** Reference to keep track of rendering state */
	protected boolean _isBitmapRendered = false;

	/**
	 * Destination rect used in onDraw to draw the bitmap to the view bounds in case
	 * the renderer does not support setting the viewport.
	 */
	protected final Rect _canvasBitmapRect = new Rect();

	private boolean _shouldRenderAsset = false;

	/**
	 * Starts true so the first delayed postLoadContent(false) is allowed to post the runnable.
	 */
	private boolean _loadRunnableCompleted = true;

	/**
	 * Runnable that either loads the content in the background or cancels and resets it,
	 * depending on {@link #_shouldRenderAsset}.
	 */
	private final Runnable _loadAndUnloadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (_shouldRenderAsset) {
					loadContent(ThreadPreference.BACKGROUND);
				}
				else {
					cancelAndReset();
				}
			}
			finally {
				// Reset in finally so a throwing load or unload cannot leave the flag false.
				// Otherwise every later postLoadContent(false) would skip posting.
				_loadRunnableCompleted = true;
			}
		}
	};


	public AssetView(
			Context context,
			Asset asset,
			AbstractRenderer renderer,
			final ContentType contentType,
			SignalFactory signalFactory)
	{
		super(context);
		MainApplication app = (MainApplication) context.getApplicationContext();
		// Injection must come before the checks below, because the estimate uses _folioViewModel
		// and _bitmapUtils.
		app.getApplicationGraph().inject(this);

		if(renderer == null) throw new IllegalArgumentException("Renderer is null");
		if(asset == null) throw new IllegalArgumentException("Asset is null");
		if(asset.size == null) throw new IllegalArgumentException("Asset size is null");

		_asset = asset;
		_renderer = renderer;
		_contentType = contentType;

		// PDFs are estimated at the folio's current anchor scale.
		final float pdfAnchorScalingFactor = (_asset instanceof PdfAsset) ? _folioViewModel.getCurrentFolioAnchorScale() : 1;

		// PDF foreground tiles use RGB_565, everything else ARGB_8888.
		final Config bitmapConfig = (_asset instanceof PdfAsset && contentType == ContentType.TILE_FOREGROUND)
				? Config.RGB_565 : Config.ARGB_8888;
				// Dimensions passed are the asset size times the anchor scale, rounded. A 600x800
				// PDF at anchor scale 1.5 is estimated as 900x1200. Non-PDFs use their own size.
				_memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes((int)Math.round((_asset.size.width * pdfAnchorScalingFactor )),
						(int)Math.round(_asset.size.height * pdfAnchorScalingFactor), 
						bitmapConfig);

				_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
					@Override public void onNear(int neighborDistance, WindowLocation loc) {
						super.onNear(neighborDistance, loc);

						_renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.NEAR, neighborDistance));
						// Drop any pending load or unload runnable so it cannot override the state
						// set here.
						_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
						_shouldRenderAsset = true;
						loadContent(ThreadPreference.BACKGROUND);
					}

					@Override public void onInView() {
						super.onInView();

						_renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.IN_VIEW, 0));
						_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
						_shouldRenderAsset = true;
						loadContent(ThreadPreference.BACKGROUND);
					}

					// Background types keep loading while FAR, at FAR priority. All other types
					// unload. getMemoryEstimate(FAR) reports the same split.
					@Override public void onFar(int neighborDistance, WindowLocation loc) {
						super.onFar(neighborDistance, loc);

						switch(contentType) {
						case OVERLAY_BACKGROUND:
						case TILE_BACKGROUND:
							_renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.FAR, neighborDistance));
							_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
							_shouldRenderAsset = true;
							loadContent(ThreadPreference.BACKGROUND);
							break;

						default:
							_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
							_shouldRenderAsset = false;
							unloadInternal();
							break;
						}
					}

					@Override public void onOutside() {
						super.onOutside();
						_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
						_shouldRenderAsset = false;
						unloadInternal();
					}

					@Override public void onExitFar() {
						super.onExitFar();
						_threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
						_shouldRenderAsset = false;
						unloadInternal();
					}
				};

				// The view starts blocked and stays blocked until setReadyState(FULL) is reached
				// with a posted bitmap.
				_lifecycleDelegate.addVisibilityBlocker(this);
	}

	@Override public ContentLifecycleDelegate getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	/**
	 * Only background types render synchronously on the UI thread when entering the screen. Other
	 * types wait for lifecycle callbacks.
	 */
	@Override public void onImmediateScreenEnter() {
		switch(_contentType) {
		case OVERLAY_BACKGROUND:
		case TILE_BACKGROUND:
			loadContent(ThreadPreference.MAIN);
			break;
		}
	}

	@Override public void onImmediateScreenExit() {
		// noop
	}

	private void postLoadContent(boolean immediate) {
		// None of these fields are synchronized, so every caller must already be on the main
		// thread.
		if(!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");

		if (immediate) {
			// immediately remove the bitmap and cancel current animation
			_isBitmapRendered = false;
			_loadRunnableCompleted = false;

			// we have to cancel all of the items since we have a new viewport
			if (_future != null) {
				_future.cancel(true);
			}

			// The immediate path cancels the running future and always posts with no delay, even
			// if a runnable is still pending.
			_threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);

		} else if (_loadRunnableCompleted) {
			_loadRunnableCompleted = false;
			_isBitmapRendered = false;
			// The delayed path posts only when no runnable is pending. Calls within the 500 ms
			// window are dropped and read the state at run time.
			_threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
		}
	}

	// Only loadContent triggers creating and running a render task.
	// 1. If the thread preference is MAIN, render synchronously on the ui thread, cancelling any queued future.
	// 2. Otherwise start an asynchronous render task and post the bitmap from its callback.
	private void loadContent(ThreadPreference thread)
	{
		// If we're already showing a bitmap, or if a scalable renderer is at the anchor scaling factor, then don't load anything.
		if(_isBitmapRendered) return;
		// A scalable renderer sitting at the anchor scale renders no tiles. setScalingFactor adds
		// a visibility blocker in that case.
		if(_renderer.isViewportScalable() && _scalingFactor == _anchorScalingFactor) return;

		// If we want to render this content synchronously, render it, then call postBitmap and return immediately
		if(thread == ThreadPreference.MAIN)
		{
			DpsLog.v(PERFORMANCE, "%d %d AssetView.loadContent render()", uptimeMillis(), hashCode());
			// Cancel the async render so its late result cannot replace the bitmap rendered here.
			if (_future != null) { _future.cancel(true); }

			try {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", this.getClass().getSimpleName(), this.hashCode(), _contentType, _asset.uri);
				RefCountedBitmap renderTask = _renderer.render();
				postBitmap(renderTask);
			}
			catch (InterruptedException e) {
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
				cancelAndReset();
			}
			catch (ExecutionException e) {
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
				cancelAndReset();
			}
			catch (OutOfMemoryError e) {
				// Cancel and reset, and report the OOM to the memory manager.

				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
				cancelAndReset();
				_memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
			}
		}
		// If we want to render this content asynchronously, start our render task, wait for callback, then postBitmap.
		else
		{
			DpsLog.v(PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", uptimeMillis(), hashCode(), _asset.uri);

			/**
			 * If there is no future being rendered (_future is null) or _future is done,
			 * and lifecycle is not "OUTSIDE", then perform this step.
			 */
			if (_future == null || _future.isDone())
			{
				// Never start an async render while OUTSIDE.
				if(_lifecycleDelegate.getLifecycleState() == LifecycleState.OUTSIDE) return;

				// Only one async render is in flight at a time. A call made while _future is
				// running is ignored.
				_future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>()
				{
					@Override public void onSuccess(RefCountedBitmap result) {
						postBitmap(result);
					}

					@Override public void onFailure(Throwable t) {
						if(t instanceof OutOfMemoryError) {
							DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
							_memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
						}
						else if(!(t instanceof CancellationException)) {
							DpsLog.w(FOLIO_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
						}
					}
				});
			}
		}
	}

	@Override public View getView() {
		return this;
	}

	/**
	 * Set the type of layer being used.
	 * @param layerType the layer type
	 * @return 'true' if this view supports the passed layer type
	 */
	@Override public boolean setLayerType(int layerType) {
		// Returns false for every layer type, reporting none as supported.
		return false;
	}

	/**
	 * These values follow the lifecycle handlers. FAR keeps only background bitmaps, NEAR drops
	 * viewport types, and EXIT_FAR and OUTSIDE unload.
	 */
	@Override public int getMemoryEstimate(LifecycleState state) {
		switch(state) {
		case FAR:
			switch(_contentType) {
			case OVERLAY_BACKGROUND:
			case TILE_BACKGROUND:
				return _memoryEstimate;
			default:
				return 0;
			}
		case EXIT_FAR:
		case OUTSIDE:
			return 0;
		case NEAR:
			switch(_contentType) {
			case OVERLAY_VIEWPORT:
			case TILE_VIEWPORT:
				return 0;
			}
			return _memoryEstimate;
		case IN_VIEW:
			return _memoryEstimate;
		}

		// Reached only for a LifecycleState not listed above.
		throw new IllegalArgumentException("Unhandled state: " + state);
	}

	@Override public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean scaling) {
		/** Updates the scaling factors. The viewport hints to the renderer that we only want to render
		 * part of what would normally need to be rendered.
		 */
		float tileScalingFactor = scalingFactor * _scalingFactorAdjuster;

		// Adjust the anchor scaling factor.
		_anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;

		// We want to delay loading the tile until the scaling is finished
		_scaleActive = scaling == false;

		// Scalable renderers get the new scaling factor and viewport; others just get the anchor scaling factor.
		if(_renderer.isViewportScalable())
		{
			// Only scalable renderers reject a non-positive factor. The else branch accepts any
			// value.
			if (tileScalingFactor <= 0) throw new IllegalArgumentException("Scaling factor must be greater than 0");

			// If a new scaling factor was produced due to pinch zooming, save the new scaling factor.
			if (tileScalingFactor != _scalingFactor) {
				_scalingFactor = tileScalingFactor;
				_renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
			}

			// If there is a new viewport, save it and pass it on to the renderer.
			if (!_currentViewport.equals(viewport))
			{
				// Save the viewport.
				if (viewport != null) { _currentViewport.set(viewport); }
				else { _currentViewport.setEmpty(); }
				// Position the renderer's viewport, but don't render anything
				_renderer.setViewport(viewport);
			}

			if (scaling)
			{
				/**
				 * We need to cancel the current tile rendering process,
				 * otherwise we will keep rendering tiles that may not be on the screen.
				 */
				cancelAndReset();

				/** If we have arrived at the target anchor scaling factor, then don't render any tiles. */
				if(_scalingFactor == _anchorScalingFactor) 
				{
					// At the anchor scale, the view is hidden behind a blocker instead of
					// rendering tiles.
					_lifecycleDelegate.addVisibilityBlocker(this);
				}
				else if(isRelativeRectInViewBounds(viewport))
				{
					// Start tiling again for the visible viewport.
					if (_lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW) {
						// Immediate reload: the previous future is cancelled and the runnable is
						// posted with no delay.
						postLoadContent(true);
					}
				}
			}
		}
		// Don't render an arbitrarily scaling image asset, they will be pinch scaled on screen.
		else
		{
			_scalingFactor = tileScalingFactor;
			_renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
		}
	}

	/**
	 * Set the viewport to render when scaling has already been active.
	 * @param relativeViewport - Portion of the overall bitmap that we want to draw (a tile or the whole thing), relative to this draw frame 
	 * @param cancelPreviousRender - Indicates that the asset currently rendering all needs to be cancelled
	 */
	@Override public void setViewportWhenScaled(Rect relativeViewport, boolean cancelPreviousRender)
	{
		if(_renderer.isViewportScalable())
		{
			// If the viewport has not changed AND cancelPreviousRender is set, then return.
			if(_currentViewport.equals(relativeViewport) && cancelPreviousRender == true) return;

			// otherwise copy the viewport rect
			if(relativeViewport != null) { _currentViewport.set(relativeViewport); }
			// the new viewport is null
			else { _currentViewport.setEmpty(); }

			/**
			 * Only when no future is running: set the new viewport, and then start rendering with the new viewport
			 */
			if(_future == null || _future.isDone())
			{
				// While a future runs, only _currentViewport is updated. postBitmap later compares
				// the finished bitmap's viewport with it and re-renders if they differ.
				_renderer.setViewport(relativeViewport);

				// start rendering with the new viewport if we're not still scaling, AND we are in view
				if(!_scaleActive && _lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW && isRelativeRectInViewBounds(relativeViewport)) {
					// When cancelPreviousRender is true, this takes the debounced 500 ms path.
					// When false, it reloads immediately.
					postLoadContent(!cancelPreviousRender); 
				} else {
					cancelAndReset();
				}
			}
		}
	}

	// Stores the rendered bitmap in _postedBitmap and invalidates the view, so onDraw picks it up.
	private void postBitmap(final RefCountedBitmap bitmap)
	{
		// Since this will be called from another thread, we need to make sure we call it from the
		// main thread.
		if (!_threadUtils.isMainThread()) {

			// Re-enters postBitmap on the UI thread, where the else branch does the work.
			_threadUtils.postOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					postBitmap(bitmap);
				}
			}, 0, false);
		}

		else
		{
			DpsLog.v(PERFORMANCE, "%d %d AssetView.postBitmap", uptimeMillis(), hashCode());
			_isBitmapRendered = true;

			// Cleared so the next loadContent can start a new async render.
			_future = null;

			// If newly rendered bitmap is the same as the _postedBitmap, no need to do anything else.
			if(_postedBitmap == bitmap) {
				setReadyState(ReadyState.FULL);
			}
			else if(bitmap != null) {
				// release _postedBitmap's old reference
				if(_postedBitmap != null) {
					// Release previous poster image reference
					_postedBitmap.release();
					_postedBitmap = null;
				}

				// store reference to new RCB
				_postedBitmap = bitmap;

				setReadyState(ReadyState.FULL);

				// onDraw takes ownership of _postedBitmap on the next frame.
				UiUtils.postInvalidateWithCompatibility(this);

				// true when the respective viewport is missing or empty
				boolean rendererViewportNeedsUpdate = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
				boolean viewportNeedsUpdate = _currentViewport == null || _currentViewport.isEmpty();

				if (_renderer.isViewportScalable() && !rendererViewportNeedsUpdate && !viewportNeedsUpdate) {
					/**
					 *  If the bitmap was rendered for a viewport that differs from the current one,
					 *  render again with the current viewport.
					 */
					if (!equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
						_renderer.setViewport(_currentViewport);
						// Uses the debounced path, so nothing is posted while a load runnable is
						// already pending.
						postLoadContent(false);
					}
				}
			}
		}
	}

	/** Returns true if the given relative rect is within the bounds of the view */
	protected boolean isRelativeRectInViewBounds(Rect relativeRect)
	{
		// True when a non-empty rect overlaps the view at all. In a 100x100 view, (-50,-50,1,1)
		// qualifies but (100,0,150,50) does not.
		return relativeRect != null && !relativeRect.isEmpty()
				&& relativeRect.right > 0 && relativeRect.bottom > 0
				&& relativeRect.left < getWidth() && relativeRect.top < getHeight();
	}

	/** Cancels any future calls, and resets references to stored bitmaps.  */
	private void cancelAndReset()
	{
		// Ready state NONE re-adds the visibility blocker, hiding the view until a new bitmap is
		// posted.
		_isBitmapRendered = false;
		setReadyState(ReadyState.NONE);

		/**
		 * Cancel any queued future and set _future to null.
		 */
		if (_future != null)
		{
			_future.cancel(true);
			_future = null;
		}
		// Cancels the renderer too, covering work that is not tracked in _future.
		_renderer.cancel();

		/** Release poster bitmap reference*/
		if(_postedBitmap != null) {
			_postedBitmap.release();
			_postedBitmap = null;
		}

		/** Release canvas bitmap reference and reset view*/
		if (_canvasBitmap != null)
		{
			_canvasBitmap.release();
			_canvasBitmap = null;
			setBackgroundColor(0);

			// Toggle visibility to clear the poster last shown.
			if(this.getVisibility() == View.VISIBLE) {
				this.setVisibility(View.INVISIBLE);
				this.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Release bitmaps, but don't permanently stop rendering. */
	private void unloadInternal() {
		// cancelAndReset runs first, so the renderer is cancelled before unload().
		cancelAndReset();
		// Let the renderer release its resources.
		_renderer.unload();
	}

	/** Forward the ready state to the lifecycle delegate and update the visibility blocking when it changes */
	private void setReadyState(ReadyState state) {
		_lifecycleDelegate.setReadyState(state);
		if(state == ReadyState.FULL) {
			// FULL is the only state that lifts the blocker. Every other state adds it.
			_lifecycleDelegate.removeVisibilityBlocker(this);
		}
		else {
			_lifecycleDelegate.addVisibilityBlocker(this);
		}
	}

	@Override public String toString() {
		return getClass().getSimpleName() + " - " + _asset.uri;
	}

	/** Compares two rects to within a rounding error threshold */
	private boolean equalRectWithinThreshold(Rect rect1, Rect rect2) {
		return Math.abs(rect1.left - rect2.left) < 3 &&
				Math.abs(rect1.top - rect2.top) < 3 &&
				Math.abs(rect1.width() - rect2.width()) < 3 &&
				Math.abs(rect1.height() - rect2.height()) < 3;
	}

	/**
	 * Grab the bitmap reference, then draw the bitmap into its viewport or the view bounds.
	 */
	@Override public void onDraw(Canvas canvas)
	{
		// 1. If a bitmap has been posted (_postedBitmap != null), then:
		// 	1a. If _canvasBitmap != null, release it
		//	1b. Set _canvasBitmap = _postedBitmap
		//	1c. Set _postedBitmap = null
		// 2. Draw the canvas bitmap if it exists, else clear the canvas.
		// 3. Draw into the bitmap's viewport if the renderer is viewport scalable, else into the view bounds.

		if(_postedBitmap!=null) {

			/**
			 * If this is a new poster, release the old reference and then set it to the new one.
			 * The canvasBitmap is what we actually draw.
			 */
			if(_canvasBitmap != null) {

				// Release previous poster image reference
				_canvasBitmap.release();
				// Ownership moves from _postedBitmap to _canvasBitmap without an extra retain.
				// Nulling _postedBitmap keeps cancelAndReset from releasing it twice.
				_canvasBitmap = null;
			}

			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		if (_canvasBitmap!=null && _canvasBitmap.getBitmap()!=null)
		{
			if(_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null)
			{
				/**
				 * If the scaling factor of the canvas bitmap matches the current one, then draw it to the canvas.
				 */
				if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
					// A tile is drawn only when its scaling factor exactly matches the current
					// one. Otherwise the canvas is cleared rather than showing a tile at the wrong
					// scale.
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
					DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(), _asset.uri);
				}
				/**
				 * Otherwise clear the canvas without drawing anything to it.
				 */
				else {
					canvas.drawColor(0);
					DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
				}
			}
			else {
				// If the renderer does not support setting the viewport, then draw the canvas bitmap to the view bounds
				final int viewWidth = getWidth();
				final int viewHeight = getHeight();
				// Non-scalable bitmaps are stretched over the whole view. The null source rect
				// means the entire bitmap.
				_canvasBitmapRect.set((0), (0), viewWidth, viewHeight);

				canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
			}
		}
		else {
			// Nothing rendered yet, or the bitmap was released, so the view is left transparent.
			canvas.drawColor(0);
			DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
		}
	}
}
