/*
 * Play/pause and fullscreen buttons plus a seek bar laid over a CustomVideoView, which the
 * controls mirror and steer. The constructor injects the SignalFactory, creates two signals,
 * inflates the layout and wires the widgets. Button clicks only dispatch signals, and other code
 * acts on them. Video callbacks update the seek bar and the play icon, while dragging the bar
 * pauses, seeks and resumes the video. Any interaction restarts a 4000 ms timer that hides the
 * controls.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.content.delegates.IPlayable;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout
		implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener,
		CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {

	@Inject
	SignalFactory _signalFactory;

	protected CustomVideoView _videoView;
	
	/**
	 * Position kept for onReady. Until then the seek bar's max is not the duration, so a larger
	 * progress such as 30000 would be clamped. onReady sets the max and then reapplies this value.
	 */
	private int _seekToWhenReady = 0;

	/**
	 * True only between a drag that starts during playback and the end of that drag.
	 */
	private boolean _wasPlaying;

	/**
	 * Uses INVISIBLE, not GONE, so the controls keep their space in the layout.
	 */
	private Runnable _hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			CustomVideoControls.this.setVisibility(View.INVISIBLE);
		}
	};

	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

	private final ImageButton _togglePlayButton;
	private final ImageButton _fullscreenButton;
	private final SeekBar _seekBar;

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);

		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		// Needs the injection above to have run, because _signalFactory stays null until inject
		// returns.
		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		inflate(getContext(), R.layout.list_entry_header_youtube, this);

		_togglePlayButton = (ImageButton) findViewById(R.id.video_toggle_play_btn);
		_togglePlayButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (_videoView == null) {
					return;
				}

				// The dispatched state is the opposite of the current one, for example PAUSED
				// while playing. The video itself is not touched here.
				if(_videoView.isPlaying()){
					_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
				} else{
					_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
				}
				
				setHideTimerEnabled(true);
			}
		});

		_fullscreenButton = (ImageButton) findViewById(R.id.video_fullscreen_btn);
		_fullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The signal carries Void, so null is its only payload.
				_fullscreenClickedSignal.dispatch(null);
				setHideTimerEnabled(true);
			}
		});

		_seekBar = (SeekBar) findViewById(R.id.video_progress_skr);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	public void setCustomVideoView(CustomVideoView yVideoView) {

		// Unhooks the previous view so its events no longer move these controls. The new view must
		// be non-null, because the calls below dereference it.
		if (_videoView != null) {
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}

		_videoView = yVideoView;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}
	
	public void setSeekBarProgress(int progress){
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	public void setHideTimerEnabled(boolean enabled) {

		// Does nothing while hidden or gone, so a hide callback that was already posted stays
		// scheduled.
		if (getVisibility() == View.VISIBLE) {

			if (enabled) {
				// Removing the callback before posting restarts the countdown instead of queuing a
				// second hide.
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000);
			} else {
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}

	void setFullscreenState(FullscreenState state) {

		if (state == null) {
			throw new IllegalArgumentException("State must be non-null!");
		}

		if (state == FullscreenState.YES) {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_wall_detail_video_btn_shrink));
		} else {
			_fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_wall_detail_video_btn_expand));
		}
	}

	Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}

	Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}

	@Override
	public void onReady() {

		if (_videoView != null) {
			// The seek bar uses the same units as getDuration, onProgress and seekTo.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int progress) {
		_seekBar.setProgress(progress);
	}

	@Override
	public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {

		Resources r = getResources();
		if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES) {
			_togglePlayButton.setImageDrawable(r.getDrawable(R.drawable.ic_wall_detail_video_btn_pause));
		} else {
			_togglePlayButton.setImageDrawable(r.getDrawable(R.drawable.ic_wall_detail_video_btn_play));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// The fromUser check keeps setProgress calls from onProgress and onReady from feeding back
		// into seeks.
		if (_videoView != null && fromUser) {
			_videoView.seekTo(_seekBar.getProgress(), true);
			setHideTimerEnabled(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		if (_videoView != null) {

			// Only ever set to true here, so a drag started while paused leaves it false and
			// playback does not resume.
			if (_videoView.getState() == CustomVideoView.State.PLAYING) {
				_wasPlaying = true;
			}

			_videoView.pause();
		}

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		if (_videoView != null) {

			if (_wasPlaying) {
				_videoView.play();
			}

			// Cleared so the next drag records the play state afresh.
			_wasPlaying = false;
		}
	}

	public enum FullscreenState {
		YES, NO
	}
}
