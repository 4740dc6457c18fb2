/*
 * Tracks play state and volume for a playable item without driving any media itself. Play, pause
 * and reset move the state among RESET, PLAYING and PAUSED and report whether it changed. The
 * single registered listener is notified only on a real change, receiving the wrapped
 * IPlayableContent.
 */
package com.ey.performance.android.content.delegates;

import com.ey.performance.android.content.IPlayableContent;

/**
 * A ContentPlayDelegate simply implements the IPlayable interface. It can be used to fulfill the
 * implementation of playable content.
 * @see IPlayable
 */
public class ContentPlayDelegate implements IPlayable {
	private final IPlayableContent _playable;

	private PlayState _state = PlayState.RESET;
	private float _volume = 1;
	private OnPlayStateChangedListener _listener;

	public ContentPlayDelegate(IPlayableContent playable) {
		_playable = playable;
	}

	@Override
	public boolean play() {
		// From RESET or PAUSED this counts as a change; a second play returns false and fires
		// nothing.
		boolean changed = _state != PlayState.PLAYING;
		if (changed) {
			_state = PlayState.PLAYING;
			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.PLAYING);
			}
		}
		return changed;
	}

	@Override
	public boolean pause() {
		// Only PLAYING can pause, so pausing from RESET returns false and the state stays RESET.
		boolean changed = _state == PlayState.PLAYING;
		if (changed) {
			_state = PlayState.PAUSED;
			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.PAUSED);
			}
		}
		return changed;
	}

	@Override
	public void release() {
		if (_state == PlayState.PLAYING) {
		}
	}

	@Override
	public boolean reset() {
		boolean changed = _state != PlayState.RESET;
		if (changed) {
			_state = PlayState.RESET;
			if (_listener != null) {
				_listener.onPlayStateChange(_playable, PlayState.RESET);
			}
		}
		return changed;
	}

	@Override
	public PlayState getPlayState() {
		return _state;
	}

	@Override
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
		_listener = listener;
	}

	@Override
	public boolean changeVolume(float volume) {
		// Both bounds are inclusive: 0 and 1 pass, while 1.5 throws before anything changes.
		if (volume < 0 || volume > 1) {
			throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 " +
					"inclusive.");
		}
		boolean changed = _volume != volume;
		if (changed) {
			_volume = volume;
		}
		return changed;
	}

	@Override
	public float getVolume() {
		return _volume;
	}
}
