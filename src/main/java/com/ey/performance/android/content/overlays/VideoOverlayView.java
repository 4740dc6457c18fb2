/*
 * Shows a video overlay inside an article page, either playing it in place in a CustomVideoView
 * with custom controls or handing it to a fullscreen activity. Playback requests go through a
 * ContentPlayDelegate subclass, which applies the base checks and then queues the matching private
 * method on the UI thread. An OverlayLifecycleDelegate subclass calls prepare, autostart, reset
 * and unload as the page comes near, into view and out of range. A shared VideoOverlayViewModel
 * carries the playing state and seek time between instances of the same overlay, and this view
 * listens to its signals only between prepare and unload.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.analytics.overlays.ITrackableOverlay;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.analytics.overlays.VideoOverlayTracker;
import com.ey.performance.android.content.IPlayableContent;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.delegates.ContentPlayDelegate;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.content.delegates.IPlayable;
import com.ey.performance.android.content.overlays.binding.IOverlayActionTarget;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OverlayAction;
import com.ey.performance.android.foliomodel.PauseOverlayAction;
import com.ey.performance.android.foliomodel.StartOverlayAction;
import com.ey.performance.android.foliomodel.StopOverlayAction;
import com.ey.performance.android.foliomodel.VideoOverlay;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.folioview.gesture.FolioViewGestureDetector;
import com.ey.performance.android.folioview.gesture.HasOnDoubleTapListener;
import com.ey.performance.android.folioview.gesture.HasOnGestureListener;
import com.ey.performance.android.folioview.gesture.OnGestureListener;
import com.ey.performance.android.folioview.model.ContentViewModel;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.folioview.model.VideoOverlayViewModel;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements ITrackableOverlay, IPlayableContent, CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener
{
	/**
	 * These five fields are filled by the inject call in the constructor, so they are null until
	 * it runs; the lifecycle delegate is built with _executor, which is why injection must come
	 * first.
	 */
	@Inject
	FolioViewGestureDetector _gestureDetector;

	@Inject
	FolioViewModel _folioViewModel;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	MediaPlaybackManager _mediaManager;

	@Inject
	ThreadUtils _threadUtils;

	private final Article _article;
	private final VideoOverlayViewModel _videoViewModel;
	private final Orientation _orientation;
	/**
	 * _videoView stays null unless the model has playInContext set and bounds exist for the
	 * orientation; _videoControls and _videoContainer are null only when the bounds are missing.
	 */
	private CustomVideoView _videoView = null;
	private CustomVideoControls _videoControls = null;
	private View _videoContainer = null;
	/**
	 * True while the seek-time and is-playing handlers are registered on the view model; prepare
	 * and unload check it so each handler is added at most once and removed only if it was added.
	 */
	private boolean _listeningToViewModel = false;
	/**
	 * Set by a start action in executeAction; play, reset and onError cancel and clear it, and
	 * onFinishedPlaying marks it done.
	 */
	private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
	/**
	 * Set by play and cleared by reset; while it is false, onReady restores the view model's seek
	 * time and a single tap starts playback instead of toggling it.
	 */
	private boolean _hasPlayedSinceLastReset = false;
	/**
	 * True only while launchFullScreenActivity runs, so a release made during that hand-off skips
	 * the stop tracking call.
	 */
	private boolean _launchingFullScreen = false;

	private final ContentPlayDelegate _playDelegate;
	private final OverlayLifecycleDelegate _lifecycleDelegate;

	/**
	 * Creates a new Video Overlay View
	 * @param context the Context for the activity to which to bind this Overlay (should be the Activity's context to allow us to directly spawn new activities)
	 * @param article the Article in which this Overlay is contained
	 * @param videoOverlayViewModel the ViewModel that provides synchronization between different instances of this Overlay
	 * @param orientation the Orientation of the device at creation time
	 * @param actionService the OverlayActionService for processing action bindings
	 * @param lifecycleService the lifecycle service which we'll leverage when activities lifecycle events occur
	 */
	public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoOverlayViewModel, Orientation orientation, OverlayBindingActionService actionService, ActivityLifecycleService lifecycleService, SignalFactory signalFactory)
	{
		super(context);

		_article = article;
		_videoViewModel = videoOverlayViewModel;
		_orientation = orientation;

		// inject the DPS dependency graph in to this instance
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// set up state
		_tracker = _videoViewModel.getTracker();

		// initView reads _videoViewModel and _orientation, so it must follow their assignment.
		initView();

		if (_videoViewModel.model.contentDescriptionForAutomation != null)
		{
			setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
		}

		// Each override asks the base delegate first and, if the change is allowed, queues the
		// matching private method of this view on the UI thread, so the caller gets a boolean at
		// once while the view work runs later.
		_playDelegate = new ContentPlayDelegate(this)
		{
			public boolean play()
			{
				// For a fullscreen-only overlay the UI-thread play is queued even when the base
				// delegate refuses, so a repeated request still reaches launchFullScreenActivity;
				// with playInContext set, a refused play returns false and does nothing.
				if (super.play() || !_videoViewModel.model.playInContext)
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.play();
						}
					});
					return true;
				}

				return false;
			}

			public boolean pause()
			{
				if (super.pause())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.pause();
						}
					});
					return true;
				}

				return false;
			}

			public void release()
			{
				// Unlike the other overrides, release always queues the view's release, whatever
				// the base call did.
				super.release();

				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						VideoOverlayView.this.release();
					}
				});
			}

			public boolean reset()
			{
				if (super.reset())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoOverlayView.this.reset();
						}
					});
					return true;
				}

				return false;
			}

			public boolean changeVolume(float volume)
			{
				if (super.changeVolume(volume))
				{
					return true;
				}

				return false;
			}
		};

		// The model's autoStart flag and delay are passed to the base delegate along with the
		// injected executor and the lifecycle and signal services.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, actionService, _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _executor, lifecycleService, signalFactory)
		{
			@Override
			public void onNear(int prevAdjacentPages, WindowLocation prevLoc)
			{
				// Both onNear and onInView call prepare; its flag check makes the second call do
				// nothing once the handlers are registered.
				super.onNear(prevAdjacentPages, prevLoc);
				VideoOverlayView.this.prepare();
			}

			@Override
			public void onInView()
			{
				super.onInView();
				_tracker.trackView();
				VideoOverlayView.this.prepare();
			}

			@Override
			public void onAutoStart()
			{
				// The argument true marks the start as automatic, while play reports false; going
				// through the play delegate keeps the base checks and the UI-thread hop.
				_tracker.trackStart(true);
				VideoOverlayView.this.getPlayDelegate().play();
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();
				VideoOverlayView.this.unload();
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				// Losing focus resets playback as well as unloading, whereas leaving the far range
				// only unloads.
				_playDelegate.reset();
				VideoOverlayView.this.unload();
			}

			@Override
			public IContentLifecycle.ReadyState getReadyState()
			{
				// This overlay always reports FULL readiness, whatever the player's state.
				return IContentLifecycle.ReadyState.FULL;
			}

			@Override
			public boolean addVisibilityBlocker(Object blocker)
			{
				// A blocker is refused with false while the delegate reports PLAYING; in any other
				// state the base delegate decides.
				if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING)
				{
					return false;
				}

				return super.addVisibilityBlocker(blocker);
			}
		};

		
		// If the shared view model already says playing, this instance starts too; the queued play
		// only acts once the lifecycle state is IN_VIEW.
		if (_videoViewModel.isPlaying())
		{
			_playDelegate.play();
		}
	}

	private void initView()
	{
		Rect bounds = null;
		// Any orientation other than PORTRAIT uses the landscape bounds.
		if (_orientation == Orientation.PORTRAIT)
		{
			bounds = _videoViewModel.model.portraitBounds;
		}
		else
		{
			bounds = _videoViewModel.model.landscapeBounds;
		}

		// Without bounds nothing is inflated, so the video view, controls and container all stay
		// null.
		if (bounds == null)
		{
			DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
		}
		else
		{
			// The bounds' width and height size both this frame and, for in-place playback, the
			// video view.
			this.setLayoutParams(new FrameLayout.LayoutParams(bounds.width(), bounds.height()));

			inflate(getContext(), R.layout.overlay_video, this);

			_videoControls = (CustomVideoControls) findViewById(R.id.videoControls);

			if (_videoViewModel.model.playInContext)
			{
				_videoView = (CustomVideoView) findViewById(R.id.videoPlayer);
				_videoView.setDataUri(_videoViewModel.model.uri);
				_videoView.addOnFinishedListener(this);
				_videoView.addOnReadyListener(this);
				_videoView.addOnErrorListener(this);
				_videoView.addOnPlayStateChangeListener(this);
				_videoView.setSize(new Dimension(bounds.width(), bounds.height()));

				_videoControls.setCustomVideoView(_videoView);

				// Control and player signals are wired only for in-place playback; a
				// fullscreen-only overlay still has controls but no video view.
				_videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
				_videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
				_videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
			}

			_videoContainer = findViewById(R.id.videoContainer);
			// Both start hidden; playVideo shows the container and reset hides both again.
			_videoContainer.setVisibility(View.INVISIBLE);
			_videoControls.setVisibility(View.INVISIBLE);
		}
	}

	private void prepare()
	{
		// Only in-place overlays follow the shared view model, since only they have a video view
		// to keep in step.
		if (_videoViewModel.model.playInContext)
		{
			if (!_listeningToViewModel)
			{
				_videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
				_listeningToViewModel = true;
			}
		}
	}

	public void unload()
	{
		if (_videoViewModel.model.playInContext)
		{
			// The player is closed on every in-place unload, even if prepare never registered the
			// handlers.
			_videoView.close();

			if (_listeningToViewModel)
			{
				_videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
				_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
				_listeningToViewModel = false;
			}
		}
	}

	/**
	 * Returns false and leaves the layer type unchanged.
	 */
	@Override
	public boolean setLayerType(int layerType)
	{
		return false;
	}

	/**
	 * Reports a memory estimate of zero in every lifecycle state.
	 */
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		return 0;
	}

	@Override
	public View getView()
	{
		return this;
	}

	private void play()
	{
		// Plays only when the lifecycle state is IN_VIEW; in any other state the request is
		// dropped without effect.
		if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW)
		{
			_tracker.trackStart(false);

			if (_currentExecutionDelegate != null)
			{
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}
			_hasPlayedSinceLastReset = true;

			_lifecycleDelegate.manuallyStart();

			if (_videoViewModel.model.playInContext)
			{
				playVideo();
			}
			else
			{
				launchFullScreenActivity();
			}
		}
	}

	private void launchFullScreenActivity()
	{
		// Works out the state to hand over: from the view model by default, from the player itself
		// once it is prepared, and true for a fullscreen-only overlay. For example, a prepared
		// in-place video that is paused hands over false even if the view model says playing.
		boolean isPlaying = _videoViewModel.isPlaying();
		if (_videoViewModel.model.playInContext)
		{
			if (_videoView.isPrepared())
			{
				isPlaying = _videoView.getState() == CustomVideoView.State.PLAYING;
			}
			_videoView.pause();
		}
		else
		{
			isPlaying = true;
		}

		// Media focus is cleared and the playing state and seek-bar position are written to the
		// view model with DispatchChange.NO before that view model is set as the fullscreen
		// overlay and the activity is started.
		_launchingFullScreen = true;
		_mediaManager.setFocusContent(null);
		_videoViewModel.setPlaying(isPlaying, _videoView, ContentViewModel.DispatchChange.NO);
		_videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);

		_folioViewModel.setFullscreenVideoOverlay(_videoViewModel);
		Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
		// REORDER_TO_FRONT brings an already running fullscreen activity forward instead of
		// starting another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getContext().startActivity(intent);

		// The flag is cleared right after startActivity returns, so it only covers calls made
		// synchronously within this method.
		_launchingFullScreen = false;
	}

	private void playVideo()
	{
		_videoContainer.setVisibility(View.VISIBLE);

		// The start is tracked here only if the player is past UNPREPARED; otherwise onReady
		// tracks it once the player is ready and playing.
		if (_videoView.getState() != CustomVideoView.State.UNPREPARED)
		{
			_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
		}

		_videoView.play();
	}

	private void pause()
	{
		if (_videoViewModel.model.playInContext)
		{
			_videoView.pause();
		}
		// The view model is updated with this player as sender, which this view's own is-playing
		// handler ignores.
		_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
	}

	private void release()
	{
		if (_videoViewModel.model.playInContext)
		{
			// no stop is tracked while handing playback over to full screen
			if ((_videoView.getState() != CustomVideoView.State.UNPREPARED) && (!_launchingFullScreen))
			{
				_tracker.trackVideoStop(_videoView.getProgress());
			}
			// unprepare runs whether or not a stop was tracked.
			_videoView.unprepare();
		}
	}

	private void reset()
	{
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}
		// After a reset, onReady once more restores the view model's seek time, and the next
		// single tap starts playback rather than toggling it.
		_hasPlayedSinceLastReset = false;
		if (_videoViewModel.model.playInContext)
		{
			_tracker.trackVideoStop(_videoView.getProgress());
			_videoView.pause();
			_videoView.seekTo(0, false);
			_videoControls.setVisibility(View.INVISIBLE);
			_videoContainer.setVisibility(View.INVISIBLE);
		}

		_videoViewModel.reset();
	}

	@Override
	public void onFinishedPlaying()
	{
		if (_videoViewModel.model.playInContext)
		{
			_tracker.trackVideoStop(_videoView.getProgress());
		}
		// The finished position is recorded so that a toggle to play at exactly that position
		// restarts from zero, and so that a seek by another instance to it can trigger a reset.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		// hideWhenFinishedPlaying chooses a reset, which hides the player and controls, over a
		// pause, which leaves them visible.
		if (_videoViewModel.model.hideWhenFinishedPlaying)
		{
			_playDelegate.reset();
		}
		else
		{
			_playDelegate.pause();
		}

		// A pending start action is marked done only when the video finishes, not when it starts.
		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.done();
			_currentExecutionDelegate = null;
		}
	}

	@Override
	public VideoOverlay getData()
	{
		return _videoViewModel.model;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public void onReady()
	{
		if (_videoViewModel.model.playInContext)
		{
			if (_videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying())
			{
				// the video is ready and already playing, so track its start here
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
		}

		// Before any play since the last reset, the player is moved to the view model's seek time;
		// for example, a model seek time of 12000 with progress 0 seeks to 12000.
		if (!_hasPlayedSinceLastReset && (_videoViewModel.getSeekTime() != _videoView.getProgress()))
		{
			_videoView.seekTo(_videoViewModel.getSeekTime(), true);
		}
	}

	@Override
	public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type interaction)
	{
		// A start action keeps its execution delegate open until playback finishes or is
		// cancelled, while pause and stop mark theirs done at once, before the posted call runs;
		// any other action type is ignored, and its delegate is never completed.
		if (action instanceof StartOverlayAction)
		{
			if (_videoViewModel.model.playInContext && _videoView.isPlaying())
			{
				// we are already playing here
			}
			else
			{
				// A newer start action cancels any earlier one that is still waiting.
				if (_currentExecutionDelegate != null)
				{
					_currentExecutionDelegate.cancel();
				}
				_currentExecutionDelegate = executionDelegate;
				post(new Runnable()
				{
					@Override
					public void run()
					{
						_playDelegate.play();
					}
				});
			}
		}
		else if (action instanceof PauseOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					_playDelegate.pause();
				}
			});

			executionDelegate.done();
		}
		else if (action instanceof StopOverlayAction)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					_playDelegate.reset();
				}
			});

			executionDelegate.done();
		}
	}

	private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState sender)
		{
			// PLAYING leads to play and PAUSED to pause; any other value throws.
			if (sender == IPlayable.PlayState.PLAYING)
			{
				// A video sitting at its recorded finished position starts again from zero; for
				// example, progress and finished seek time both 30000 seek to 0 before playing.
				if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime())
				{
					_videoView.seekTo(0, true);
				}
				_playDelegate.play();
			}
			else if (sender == IPlayable.PlayState.PAUSED)
			{
				_playDelegate.pause();
			}
			else
			{
				throw new IllegalArgumentException("Unexpected play state: " + sender);
			}
		}
	};

	private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void sender)
		{
			launchFullScreenActivity();
		}
	};

	private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>()
	{
		@Override
		public void onDispatch(CustomVideoView sender)
		{
			// The overlay claims media focus whenever its player signals that it is creating a
			// media player; launchFullScreenActivity clears that focus.
			_mediaManager.setFocusContent(VideoOverlayView.this);
		}
	};

	private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>()
	{
		@Override
		public void onDispatch(CustomVideoView sender)
		{
			// we get signalled of any change to the seek time, we're really only interested if we're not the source of it
			if (sender != _videoView)
			{
				// If another instance moved to the finished position and this overlay hides when
				// finished, this instance resets instead of seeking.
				if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() && _videoViewModel.model.hideWhenFinishedPlaying)
				{
					_playDelegate.reset();
				}
				else
				{
					// change playback seek parity
					int seekTime = _videoViewModel.getSeekTime();
					_videoView.seekTo(seekTime, true);
					_videoControls.setSeekBarProgress(seekTime);
				}
			}
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object sender)
		{
			// we get signalled of any change to the playing state, we're really only interested if we're not the source of it
			if (sender != _videoView)
			{
				// A change from another source that leaves the model not playing pauses this
				// instance.
				if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext)
				{
					_playDelegate.play();
				}
				else
				{
					_playDelegate.pause();
				}
			}
		}
	};

	@Override
	public void onError(MediaPlayer mp, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, this.getData().id);

		if (_currentExecutionDelegate != null)
		{
			_currentExecutionDelegate.cancel();
			_currentExecutionDelegate = null;
		}

		// The player is unloaded and rewound only if the delegate accepts the pause; otherwise the
		// error is logged and the pending action cancelled, and nothing more happens.
		if (_playDelegate.pause())
		{
			unload();

			// rewind
			_videoView.seekTo(0, false);
		}
	}

	@Override
	public OnGestureListener getOnGestureListener()
	{
		// One listener object serves as both the gesture listener and the double-tap listener.
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// While a finger is down on visible controls their hide timer is off; onUp turns it
			// back on, so the timer only runs between touches.
			if (_videoControls.getVisibility() == View.VISIBLE)
			{
				_videoControls.setHideTimerEnabled(false);
			}

			return true;
		}

		@Override
		public boolean onUp(MotionEvent e)
		{
			if (_videoControls.getVisibility() == View.VISIBLE)
			{
				_videoControls.setHideTimerEnabled(true);
			}

			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			boolean ans = false;

			if (!_videoViewModel.model.allowPause)
			{
				// a video that can't be paused ignores taps when it plays in context and starts automatically
				if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
				{
					return ans;
				}
				DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
			}

			// For in-place playback the first tap after a reset starts the video, and later taps
			// either toggle the controls when showControlsByDefault is set or switch between play
			// and pause. A fullscreen-only overlay plays on every tap, which launches the
			// fullscreen activity when the overlay is in view.
			if (_videoViewModel.model.playInContext)
			{
				if (_hasPlayedSinceLastReset)
				{
					if (!_videoViewModel.model.allowPause)
					{
						if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)
						{
							return ans;
						}
						DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
					}

					if (_videoViewModel.model.showControlsByDefault)
					{
						// Visible controls are hidden and hidden ones are shown; controls that
						// become visible have their hide timer started.
						int visibility = (_videoControls.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;
						_videoControls.setVisibility(visibility);
						if (_videoControls.getVisibility() == View.VISIBLE)
						{
							_videoControls.setHideTimerEnabled(true);
						}
					}
					else
					{
						if (_videoView.getState() == CustomVideoView.State.PLAYING)
						{
							_playDelegate.pause();
						}
						else
						{
							_playDelegate.play();
						}
					}
					ans = true;
				}
				else
				{
					_playDelegate.play();
					ans = true;
				}
			}
			else
			{
				_playDelegate.play();
				ans = true;
			}

			return ans;
		}
	};

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}

	/**
	 * Set once in the constructor from the view model, before initView runs and both delegates are
	 * created, because their methods use it.
	 */
	private final VideoOverlayTracker _tracker;

	@Override
	public OverlayLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public IPlayable getPlayDelegate()
	{
		return _playDelegate;
	}

	@Override
	public void onPlayStateChange(Playing isPlaying)
	{
		if (_videoViewModel.model.playInContext)
		{
			// Changes in the player's state are passed on to the play delegate and tracked as a
			// pause or a resume at the current position.
			if (isPlaying == Playing.NO)
			{
				_playDelegate.pause();
				_tracker.trackVideoPause(_videoView.getProgress());
			}
			else
			{
				_playDelegate.play();
				_tracker.trackVideoResume(_videoView.getProgress());
			}
		}
	}

	@Override
	public void onWindowSystemUiVisibilityChanged(final int visibility)
	{
		// Applies only on API level 16 exactly: when the system UI goes fullscreen during
		// playback, the video view is invalidated 400 ms later, which the log message describes as
		// preventing a freeze.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
		{
			if ((_videoView != null) && (_videoView.isPlaying()) && ((visibility & SYSTEM_UI_FLAG_FULLSCREEN) != 0))
			{
				this.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
						_videoView.invalidate();
					}
				}, 400);
			}
		}
	}
}
