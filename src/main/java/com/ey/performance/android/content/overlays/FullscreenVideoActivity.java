/*
 * Plays the video overlay held by the shared FolioViewModel full screen, then closes and hands the
 * playback position and playing flag back to that view model. The constructor injects dependencies
 * and onCreate wires a CustomVideoView to fullscreen controls through listeners and signals. Each
 * onResume prepares the video, and the resulting onReady seeks to the saved time and may start
 * playback. onPause saves state without dispatching it and unprepares the video. onDestroy
 * dispatches the saved state when the activity is finishing. Tracker calls are spread across these
 * steps, so moving any of them changes the analytics order.
 */
package com.ey.performance.android.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.analytics.overlays.VideoOverlayTracker;
import com.ey.performance.android.content.delegates.IPlayable;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.VideoOverlay;
import com.ey.performance.android.folioview.model.ContentViewModel;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.folioview.model.VideoOverlayViewModel;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.DeviceUtils;
import com.ey.performance.android.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity
	implements
		CustomVideoView.OnErrorListener,
		CustomVideoView.OnFinishedListener,
		CustomVideoView.OnReadyListener
{
	// Dependencies
	@Inject DeviceUtils _deviceUtils;
	@Inject FolioViewModel _folioViewModel;

	// View Model
	private VideoOverlayViewModel _videoViewModel;
	private VideoOverlayTracker _tracker;

	// Controls
	private CustomVideoView _videoView = null;
	private FullscreenCustomVideoControls _videoControls = null;

	// State
	private boolean _isFirstTimeBeingReady = true;
	/**
	 * Set on each resume and cleared when playback starts, so the start events are sent once when
	 * the user starts playback with the controls.
	 */
	private boolean _needsAnalyticsStartEvent = false;


	// Handlers
	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void m)
		{
			finish();
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
	{
		@Override
		public void onDispatch(Object sender)
		{
			// This activity passes _videoView as sender for its own changes, so only a stop coming
			// from another source closes this activity.
			if ( sender != _videoView && !_videoViewModel.isPlaying() )
			{
				_videoView.close();
				finish();
			}
		}
	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
	{
		@Override
		public void onDispatch(IPlayable.PlayState t)
		{
			if ( t == IPlayable.PlayState.PLAYING )
			{
				if ( _needsAnalyticsStartEvent )
				{
					_needsAnalyticsStartEvent = false;
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}

				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			}
			else if ( t == IPlayable.PlayState.PAUSED )
			{
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			}
			else
			{
				// Only PLAYING and PAUSED are expected from the toggle button; any other state
				// throws.
				throw new IllegalArgumentException("Unexpected play state: " + t);
			}
		}
	};

	private final boolean _immersiveModeEnabled;

	/***** Lifecyle Methods *****/
	public FullscreenVideoActivity()
	{
		super();
		// Injection must run before the next line, which reads _deviceUtils; swapping the two
		// would dereference a null field.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
		if ( _videoViewModel == null )
		{
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = _videoViewModel.getTracker();
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		VideoOverlay videoOverlay = _videoViewModel.model;

		// Inflate the video view
		setContentView(R.layout.fullscreen_video_activity);

		// Initialize videoView
		_videoView = (CustomVideoView)this.findViewById(R.id.fullscreenvideoactivity_videoview);
		_videoView.setDataUri(videoOverlay.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the overlay forbids pausing, taps never reveal the controls, so the toggle
				// button cannot be reached.
				if ( _videoViewModel.model.allowPause )
				{
					toggleControlVisibility();
				}
			}
		});

		// Initialize video controls in fullscreen mode
		_videoControls = (FullscreenCustomVideoControls)this.findViewById(R.id.fullscreenvideoactivity_videocontrols);
		_videoControls.setCustomVideoView(_videoView);
		// Controls start hidden and appear on the first tap.
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// onFinishedPlaying records the finished position, so equal values mean the last run
		// reached the end. For example, seek 30000 equals finished 30000, so playback restarts
		// from the beginning instead of the end.
		if ( _videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() )
		{
			// The video appears to have stopped at the end, reset it
			_videoViewModel.reset();
		}
	}

	@Override
	public void onReady()
	{
		adjustVideoControlsPositionInImmersiveMode();

		int videoSeekTime = _videoViewModel.getSeekTime();
		_videoView.seekTo(videoSeekTime, true);
		_videoControls.setSeekBarProgress(videoSeekTime);

		// Example: playInContext false on the first ready auto-plays with trackVideoStart.
		// playInContext true with the model playing resumes with trackVideoResume. Otherwise the
		// video stays paused at the seek time.
		if ( _videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady) )
		{
			_needsAnalyticsStartEvent = false;
			if ( !_videoViewModel.model.playInContext )
			{
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			}
			else
			{
				_tracker.trackVideoResume(_videoView.getProgress());
			}
			_videoView.play();
		}

		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		adjustVideoControlsPositionInImmersiveMode();
	}

	@Override
	public void onFinishedPlaying()
	{
		_tracker.trackVideoStop(_videoView.getProgress());
		// Stored before reset so the check in onCreate can spot a finished video next time.
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if ( _videoView.isPrepared() )
		{
			// DispatchChange.NO only records the value; observers are notified later in onDestroy.
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
			// On rotation or close, the real playing flag is kept so playback continues after
			// recreation or back in the page. Plain backgrounding records it as paused.
			if ( this.isChangingConfigurations() || this.isFinishing() )
			{
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
			}
			else
			{
				_videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
			}
		}

		if ( _videoView.getState() == CustomVideoView.State.PLAYING )
		{
			_tracker.trackVideoPause(_videoView.getProgress());
			_videoView.pause();
		}
		// Paired with prepare in onResume, which leads to another onReady.
		_videoView.unprepare();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		_needsAnalyticsStartEvent = true;
		_videoView.prepare();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if ( this.isFinishing() )
		{
			// Sets the same values again with DispatchChange.YES, so observers receive the changes
			// deferred in onPause. The _videoView sender makes this activity's own handler ignore
			// them.
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
			if ( !_videoViewModel.model.playInContext )
			{
				_tracker.trackVideoStop(_videoView.getProgress());
			}
		}
		// Removed after the dispatches above; those are ignored anyway because of their sender.
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
		_videoView.close();
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(0,0); // remove fade-out effect
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The activity is rebuilt, so onCreate reads the view model's current overlay again.
		this.recreate();
	}

	@Override
	public void onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).",what,extra);
		// An error is handled like the end of the video: stop is tracked, state is reset and the
		// activity closes.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean returnValue = super.dispatchTouchEvent(ev);
		// While the controls show, a finger held down stops the auto-hide timer and lifting it
		// restarts the timer.
		if ( _videoControls.getVisibility() == View.VISIBLE )
		{
			if ( ev.getAction() == MotionEvent.ACTION_DOWN )
			{
				_videoControls.setHideTimerEnabled(false);
			}
			else if ( ev.getAction() == MotionEvent.ACTION_UP )
			{
				_videoControls.setHideTimerEnabled(true);
			}
		}
		return returnValue;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Only real backgrounding counts as a stop here; rotation does not, and a finishing
		// activity is tracked in onDestroy.
		if ( !this.isChangingConfigurations() && !this.isFinishing() )
		{
			_tracker.trackVideoStop(_videoView.getProgress());
		}
	}

	/***** Private Helper Methods *****/
	private void toggleControlVisibility()
	{
		_tracker.trackStart(false);
		if ( _videoControls.getVisibility() == View.VISIBLE )
		{
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		}
		else
		{
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode()
	{
		// getRealSize includes the system bars, so the navigation bar height is subtracted.
		// Example: height 1920, controls 120 and bar 96 give topMargin 1704.
		if ( _immersiveModeEnabled )
		{
			Point screenSize = new Point();
			this.getWindowManager().getDefaultDisplay().getRealSize(screenSize);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					_videoControls.getHeight());
			layoutParams.topMargin = screenSize.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
			_videoControls.setLayoutParams(layoutParams);
		}
	}
}
