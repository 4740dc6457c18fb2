package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ey.performance.android.analytics.overlays.ITrackableOverlay;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.IPlayableContent;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.content.delegates.IPlayable;
import com.ey.performance.android.content.overlays.binding.IOverlayActionTarget;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.AudioOverlay;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.OverlayAction;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.folioview.gesture.HasOnDoubleTapListener;
import com.ey.performance.android.folioview.gesture.HasOnGestureListener;
import com.ey.performance.android.folioview.gesture.OnGestureListener;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.BitmapUtils;
import com.ey.performance.android.utils.MediaUtils;
import com.ey.performance.android.utils.UiUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Audio Overlay View class that will track the audio objects overlay information and overall view.
 */
public class AudioOverlayView extends View implements
        ITrackableOverlay,
        IPlayableContent,
        IOverlayView,
        IOverlayActionTarget,
        HasOnDoubleTapListener,
        HasOnGestureListener {

    /**
     * _nextOptions contains the BitmapFactory options of the next decoded asset image, produced by the decoding
     * executor while progress updates are enabled. onDraw() consumes it and swaps it into _currentOptions.
     */
    private BitmapFactory.Options _nextOptions;
    /**
     * _currentOptions contains the BitmapFactory options of the asset image currently drawn by this view.
     * It is cleared when progress updates are disabled.
     */
    private BitmapFactory.Options _currentOptions;
    /**
     * _nextAsset contains the next chosen asset when progress updates are enabled. It is shared with the decoding
     * executor, which decodes it into _nextOptions and posts an invalidation to this view.
     */
    private Asset _nextAsset;
    /**
     * _currentAsset contains the current chosen asset when progress updates are enabled.
     */
    private Asset _currentAsset;
    /**
     * _swapOptions contains BitmapFactory.Options from previously decoded images that may be used in decoding
     * subsequent images on the decoding executor.
     */
    private BitmapFactory.Options _swapOptions;
    /**
     * _swapLock guards the asset and options fields shared between the _progressListener callback, the decoding
     * executor and onDraw().
     */
    private final Object _swapLock = new Object();
    /**
     * Reused as the destination rectangle in onDraw(), so drawing a frame allocates no Rect.
     */
    private final Rect _canvasRect = new Rect();
    /**
     * _progressUpdatesEnabled is set by the overlay lifecycle callbacks: enabled on in-view and near events,
     * disabled on far, outside and exit-far events.
     */
    private boolean _progressUpdatesEnabled;
    /**
     * _pendingProgressUpdate holds the latest progress received while a decode or draw was still pending.
     * It is replayed from onDraw() once the pending asset has been swapped in.
     */
    private PendingProgressUpdate _pendingProgressUpdate;
    /**
     * Either reused from the playback manager when it matches this article and overlay, or created
     * in the constructor; never null after construction.
     */
    private AudioPlayable _audioPlayable;
    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final com.ey.performance.android.image.BitmapFactory _bitmapFactory;
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    private final Article _article;
    private final AudioOverlay _overlay;
    private final OverlayLifecycleDelegate _lifecycle;
    /**
     * Bytes for at most the first two pause assets; reported only for the IN_VIEW and NEAR states.
     */
    private final int _memoryEstimate;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Throws IllegalArgumentException for any orientation other than portrait or landscape. The
     * asset lists may be null or empty; every use below checks for both.
     */
    public AudioOverlayView(
            final Context context,
            final Article article,
            final AudioOverlay overlay,
            final Orientation orientation,
            final OverlayBindingActionService bindingActionService,
            final BackgroundExecutor executor,
            final ActivityLifecycleService activityLifecycleService,
            final ThreadUtils threadUtils,
            final MediaUtils mediaUtils,
            final MediaPlaybackManager playbackManager,
            final com.ey.performance.android.image.BitmapFactory bitmapFactory,
            final BitmapUtils bitmapUtils,
            final SignalFactory signalFactory) {
        super(context);

        _currentOptions = null;
        _currentAsset = null;
        _nextOptions = null;
        _nextAsset = null;
        _swapOptions = null;
        _progressUpdatesEnabled = false;
        _pendingProgressUpdate = null;
        _audioPlayable = null;
        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // get the assets we're going to use based on the current orientation
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        // Compute the memory needed for pause assets
        // We will load at the most 2 of those assets in memory for seamless transition, so we'll count the first 2 assets
        if (_pauseAssets == null || _pauseAssets.isEmpty()) {
            _memoryEstimate = 0;
        } else {
            // The first pause asset's size stands for all of them. For example, with five pause
            // assets the estimate is twice the size of one bitmap; with one asset it is one
            // bitmap.
            Dimension assetDimension = _pauseAssets.get(0).size;
            if (assetDimension == null) {
                // Without a size on the first asset nothing is estimated, so the overlay reports 0
                // bytes.
                _memoryEstimate = 0;
            } else {
                final int assetCountLoadedInMemory = Math.min(_pauseAssets.size(), 2);
                _memoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(assetDimension.width, assetDimension.height)
                        * assetCountLoadedInMemory;
            }
        }

        if (_overlay.continuePlayingInBackground) {
            // if the audio overlay is intended to play in the background, get it from the playback manager
            AudioPlayable backgroundPlayable = playbackManager.getBackgroundAudioPlayable();
            if (backgroundPlayable != null) {
                // A background playable is reused only when both the article id and the overlay id
                // match; otherwise a new one is created below.
                if (backgroundPlayable.getArticle().getId().equals(_article.getId())) {
                    if (backgroundPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                        _audioPlayable = backgroundPlayable;
                    }
                }
            }
        } else {
            // if the audio overlay is to restore a previous playable on the focus of the MediaPlaybackManager, then restore it now
            IPlayableContent focusContent = playbackManager.getFocusContent();
            // The instanceof test also rejects a null focus content, so no null check is needed
            // before the casts.
            if (focusContent instanceof AudioPlayable
                    && ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId())
                    && ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable) focusContent;
            }
        }

        if (_audioPlayable == null) {
            // can't resume, create a new one
            OverlayTracker overlayTracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            // The pause asset count is passed on; a null list counts as 0.
            _audioPlayable = new AudioPlayable(
                _article,
                _overlay,
                _pauseAssets == null ? 0 : _pauseAssets.size(),
                overlayTracker,
                threadUtils,
                mediaUtils,
                playbackManager);
        }

        // In-view and near events enable progress updates and frame decoding. Far, outside and
        // exit-far events disable them and release the decoded bitmaps.
        _lifecycle = new OverlayLifecycleDelegate(
                this,
                bindingActionService,
                _overlay.autoStart,
                _overlay.autoStartDelay,
                executor,
                activityLifecycleService,
                signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int previousState, WindowLocation nearViewWindowLocation) {
                super.onNear(previousState, nearViewWindowLocation);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int previousState, WindowLocation nearViewWindowLocation) {
                super.onFar(previousState, nearViewWindowLocation);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // audio overlays that don't continue in the background should be stopped when unfocused regardless of if it is in view
                if (!_overlay.continuePlayingInBackground) {
                    // reset() runs before release(), so playback stops first and then its
                    // resources are released.
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                // Auto start only fires from a zero position, so a resumed playable that has
                // already progressed keeps its state. Playing must happen on the UI thread; from
                // other threads it is posted there with no delay.
                if (_audioPlayable.getProgress() <= 0) {
                    ///we should start because it's the first time we starting
                    if (!_threadUtils.isMainThread()) {
                        //we arent on the main thread, move to main thread.
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0L, false);
            } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(final Object blocker) {

                // While audio plays, the blocker is refused and false is returned. This includes
                // the blocker that enableProgressUpdates(false) adds for this view, so playback is
                // not blocked when the view leaves the screen.
                if ( _audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
                    // audio can keep playing when that is not in view
                    return false;
                }

                return super.addVisibilityBlocker(blocker);
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                // Claims the touch only in IN_VIEW; outside that state taps are left to other
                // handlers.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                // Marks the lifecycle as manually started before playback is toggled.
                _lifecycle.manuallyStart();

                // toggle playback depending on the current play state
                final IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                switch (playDelegate.getPlayState()) {
                    case RESET:
                    case PAUSED:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                        playDelegate.play();
                        break;
                    case PLAYING:
                        DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                        playDelegate.pause();
                        break;
                    default:
                        // Any play state other than RESET, PAUSED or PLAYING throws
                        // IllegalStateException.
                        throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                }

                return true;
                }
                return false;
            }
        };
    }

    /**
     * Repeated calls with the same value do nothing. Enabling lifts this view's visibility blocker
     * and attaches the progress listener only when at least one asset list is non-empty. Disabling
     * adds the blocker, detaches the listener and recycles the held bitmaps under _swapLock.
     */
    private void enableProgressUpdates(final boolean enabled) {
        if (enabled) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;

                _lifecycle.removeVisibilityBlocker(this);

                // only add listener if we have assets
                if ((_playAssets != null && _playAssets.size() > 0) || (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;

                _lifecycle.addVisibilityBlocker(this);

                // remove the progress listener
                _audioPlayable.setProgressListener(null);

                // clean up stored options and recycle their bitmaps to ensure we don't keep using them
                synchronized (_swapLock) {
                    // A decode that has not started yet reads null here and returns without
                    // decoding. One already running sees _progressUpdatesEnabled false afterwards
                    // and recycles its own result.
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;

                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;

                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    /**
     * Runs on the UI thread. Everything happens under _swapLock, so the decode runnable cannot
     * publish new options in the middle of a swap. Nothing is drawn while progress updates are
     * disabled.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        Bitmap currentBitmap = null;
        synchronized (_swapLock) {
            if (_nextOptions != null) {

                // Three options objects rotate: the next decode becomes current, the previous
                // current becomes _swapOptions, and the decode runnable takes _swapOptions to
                // reuse its bitmap.
                currentBitmap = _nextOptions.inBitmap;

                // swap the options objects so we don't allocate them
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;

                // update our current asset
                _currentAsset = _nextAsset;

                // clear out the next options so we don't continue to swap in the same frame
                _nextOptions = null;
                _nextAsset = null;

                // if we received an update we were not yet ready to render,
                // handle it so that we render the correct frame for the current progress
                if (_pendingProgressUpdate != null) {
                    // _nextAsset and _nextOptions are already null here, so the replayed update is
                    // not queued again. It is compared with the asset just swapped in and may
                    // start another decode. Java monitors are re-entrant, so calling the listener
                    // while holding _swapLock is allowed.
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {

                currentBitmap = _currentOptions.inBitmap;
            }

            // draw the bitmap scaled to fit and centered in the view
            if (currentBitmap != null && _progressUpdatesEnabled) {
                // Fits the bitmap inside the view and keeps its aspect ratio. For example, a
                // 200x100 view and a 400x100 bitmap give scale 0.5, a 200x50 image, left 0 and top
                // 25.
                final float scale = Math.min(getMeasuredWidth() / (float) currentBitmap.getWidth(), getMeasuredHeight() / (float) currentBitmap.getHeight());
                final int scaledWidth = Math.round(scale * currentBitmap.getWidth());
                final int scaledHeight = Math.round(scale * currentBitmap.getHeight());
                // The subtraction and division are integer, so an odd margin loses its half pixel
                // before Math.round.
                final int scaledLeft = Math.round((getMeasuredWidth() - scaledWidth) / 2);
                final int scaledTop = Math.round((getMeasuredHeight() - scaledHeight) / 2);
                _canvasRect.set(scaledLeft, scaledTop, scaledLeft + scaledWidth, scaledTop + scaledHeight);
                // A null source rectangle draws the whole bitmap.
                canvas.drawBitmap(currentBitmap, null, _canvasRect, null);
            }
        }
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Always false; the requested layer type is never applied.
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // Only the states in which progress updates are enabled, and bitmaps may be held, report
        // memory.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
        // The action and delegate.done() both run on the UI thread, in that order, even when the
        // call comes from another thread.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0L, false);
    }

    /**
     * Runs under _swapLock. It picks the play assets when not playing or at position 0, and the
     * pause assets otherwise. The frame index is the fraction of the duration times the asset
     * count. For example, position 30 of 120 with 8 assets gives 0.25 and index 2. Position 120
     * gives index 8, which is clamped to 7. A duration of 0 or less gives index 0.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(final boolean isPlaying, final int currentPosition, final int totalDuration) {

            synchronized (_swapLock) {

                // if we are still previewing waiting to draw or asynchronously decoding, queue this up and compare with the most recent one when we can
                if (_nextAsset != null || _nextOptions != null) {
                    // Only the latest update is kept; earlier queued values are overwritten.
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentPosition;
                    _pendingProgressUpdate.maxProgress = totalDuration;
                    return;
                }

                // as we know we are up to date at this point, set this to null indicating that we no longer need to do this
                _pendingProgressUpdate = null;

                List<Asset> assetsToUse = null;

                if (!isPlaying || currentPosition == 0) {
                    assetsToUse = _playAssets;
                } else {
                    assetsToUse = _pauseAssets;
                }

                if (assetsToUse != null && !assetsToUse.isEmpty()) {
                        float progress = totalDuration <= 0 ? 0 : ((float) currentPosition) / totalDuration;
                        int index = (int) (progress * assetsToUse.size());
                        // coerce progress in the range we can use
                        index = Math.max(0, Math.min(index, assetsToUse.size() - 1));

                        Asset assetAtProgress = assetsToUse.get(index);
                        // Assets are compared by identity. While the position keeps mapping to the
                        // same asset, nothing is decoded again.
                        if (assetAtProgress != null && assetAtProgress != _nextAsset && assetAtProgress != _currentAsset) {
                            _nextAsset = assetAtProgress;
                            // The runnable reads _nextAsset when it starts on the executor, not
                            // when it is submitted.
                            _executor.execute(_decodeRunnable);
                        DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s",
                                isPlaying, currentPosition, totalDuration, _nextAsset.uri);
                        }
                    }
                }
            }
        };

    /**
     * The latest progress received while a frame was pending. The instance is reused for later
     * updates until onDraw() replays it.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }

    /**
     * Decoding happens outside _swapLock, so onDraw() and progress callbacks are not blocked while
     * a bitmap decodes. run() is synchronized on the runnable, so overlapping executions run one
     * at a time.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {

            // set up
            final Asset nextAsset;
            final BitmapFactory.Options swapOptions;

            // pull specific objects out of memory while synchronized
            synchronized (_swapLock) {
                // _nextAsset is read but not cleared. It stays set until onDraw() swaps it in, so
                // progress arriving meanwhile is queued.
                nextAsset = _nextAsset;
                if (nextAsset == null) {
                    return;
                }
                // _swapOptions is taken and cleared, so its bitmap is handed to only one decode.
                swapOptions = _swapOptions;
                _swapOptions = null;
            }

            // decode
            final BitmapFactory.Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), nextAsset, swapOptions);

            synchronized (_swapLock) {
                // if progress updates are still enabled, hand the result to onDraw() and request a redraw
                if (_progressUpdatesEnabled) {
                    _nextOptions = nextOptions;
                    // This runs on the executor thread, so the redraw is posted rather than
                    // invalidated directly.
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else {
                    // otherwise the decoded bitmap is no longer needed, so recycle it
                    if (nextOptions.inBitmap != null) {
                        nextOptions.inBitmap.recycle();
                    }
                }
            }
        }
    };
}
