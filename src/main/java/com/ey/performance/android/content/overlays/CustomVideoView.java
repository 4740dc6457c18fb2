package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a video through a MediaPlayer drawn on this TextureView. The player is created by prepare() (or play()) and
 * released by unprepare()/close(); the position outlives the player and is restored when it is ready again.
 * isPlaying() reports the wish to play, so a play asked for before the player is ready already counts, while
 * getState() is PLAYING only once the player runs. Progress goes to the OnProgressListeners while playing.
 */
public class CustomVideoView extends TextureView implements TextureView.SurfaceTextureListener
{
	private static final int PROGRESS_INTERVAL_MS = 250;

	public enum State
	{
		UNPREPARED, READY, PLAYING
	}

	public interface OnErrorListener
	{
		void onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnFinishedListener
	{
		void onFinishedPlaying();
	}

	public interface OnReadyListener
	{
		void onReady();
	}

	public interface OnProgressListener
	{
		void onProgress(int progress);
	}

	public interface OnPlayStateChangeListener
	{
		enum Playing
		{
			YES, NO
		}

		void onPlayStateChange(Playing playing);
	}

	private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();
	private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
	private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
	private final List<OnProgressListener> _progressListeners = new CopyOnWriteArrayList<OnProgressListener>();
	private final List<OnPlayStateChangeListener> _playStateListeners = new CopyOnWriteArrayList<OnPlayStateChangeListener>();

	// not injected: this view is inflated from layouts and SignalFactory holds no state
	private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal = new SignalFactory().createSignal();

	private MediaPlayer _player = null;
	private Surface _surface = null;
	private State _state = State.UNPREPARED;
	private boolean _wantsToPlay = false;
	private int _position = 0;
	private int _duration = 0;
	private Uri _uri = null;
	private Dimension _size = null;
	// not the view's own queue, which holds posts back while the view is detached
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private int _videoWidth = 0;
	private int _videoHeight = 0;

	private final Runnable _progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (_state == State.PLAYING)
			{
				notifyProgress();
				_handler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public CustomVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void addOnErrorListener(OnErrorListener l) { _errorListeners.add(l); }
	public void addOnFinishedListener(OnFinishedListener l) { _finishedListeners.add(l); }
	public void addOnReadyListener(OnReadyListener l) { _readyListeners.add(l); }
	public void removeOnReadyListener(OnReadyListener l) { _readyListeners.remove(l); }
	public void addOnProgressListener(OnProgressListener l) { _progressListeners.add(l); }
	public void removeOnProgressListener(OnProgressListener l) { _progressListeners.remove(l); }
	public void addOnPlayStateChangeListener(OnPlayStateChangeListener l) { _playStateListeners.add(l); }
	public void removeOnPlayStateChangeListener(OnPlayStateChangeListener l) { _playStateListeners.remove(l); }

	/**
	 * Dispatched with this view each time a MediaPlayer is created for it.
	 */
	public Signal<CustomVideoView> getCreatingMediaPlayerSignal()
	{
		return _creatingMediaPlayerSignal;
	}

	/**
	 * Takes effect on the next prepare.
	 */
	public void setDataUri(Uri uri)
	{
		_uri = uri;
	}

	/**
	 * The box the video is fitted into (aspect kept); without it the measured size is the box.
	 */
	public void setSize(Dimension size)
	{
		_size = size;
		requestLayout();
	}

	public State getState()
	{
		return _state;
	}

	public boolean isPrepared()
	{
		return _state != State.UNPREPARED;
	}

	public boolean isPlaying()
	{
		return _wantsToPlay || _state == State.PLAYING;
	}

	public int getDuration()
	{
		return isPrepared() ? _player.getDuration() : _duration;
	}

	/**
	 * @return the playback position in ms, kept while no player exists
	 */
	public int getProgress()
	{
		return isPrepared() ? _player.getCurrentPosition() : _position;
	}

	/**
	 * Creates the player and prepares it asynchronously; the OnReadyListeners hear when it is ready.
	 */
	public void prepare()
	{
		if (_player != null || _uri == null)
		{
			return;
		}

		_player = new MediaPlayer();
		_player.setOnPreparedListener(_playerListener);
		_player.setOnCompletionListener(_playerListener);
		_player.setOnErrorListener(_playerListener);
		_player.setOnVideoSizeChangedListener(_playerListener);
		if (_surface != null)
		{
			_player.setSurface(_surface);
		}
		_creatingMediaPlayerSignal.dispatch(this);

		try
		{
			_player.setDataSource(getContext(), _uri);
			_player.prepareAsync();
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.VIDEO, e, "Cannot open video %s", _uri);
			_playerListener.onError(_player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Starts at once when ready, otherwise prepares and starts once the OnReadyListeners have run.
	 */
	public void play()
	{
		_wantsToPlay = true;
		if (_state == State.READY)
		{
			_player.start();
			_state = State.PLAYING;
			notifyPlayState(OnPlayStateChangeListener.Playing.YES);
			_handler.post(_progressRunnable);
		}
		else if (_state == State.UNPREPARED)
		{
			prepare();
		}
	}

	public void pause()
	{
		_wantsToPlay = false;
		if (_state == State.PLAYING)
		{
			_player.pause();
			stopped();
		}
	}

	/**
	 * Seeks the player, or keeps the position for the next one.
	 * @param notify whether the OnProgressListeners hear of the new position (false: a silent rewind)
	 */
	public void seekTo(int ms, boolean notify)
	{
		_position = ms;
		if (isPrepared())
		{
			_player.seekTo(ms);
		}
		if (notify)
		{
			for (OnProgressListener l : _progressListeners)
			{
				l.onProgress(ms);
			}
		}
	}

	/**
	 * Pauses and releases the player, keeping the position for the next prepare.
	 */
	public void unprepare()
	{
		pause();
		if (_player != null)
		{
			if (isPrepared())
			{
				_position = _player.getCurrentPosition();
				_duration = _player.getDuration();
			}
			_player.release();
			_player = null;
		}
		_state = State.UNPREPARED;
	}

	/**
	 * Done with the video for now: as unprepare(); a later play() or prepare() opens it again.
	 */
	public void close()
	{
		unprepare();
	}

	private void stopped()
	{
		_state = State.READY;
		_handler.removeCallbacks(_progressRunnable);
		notifyPlayState(OnPlayStateChangeListener.Playing.NO);
	}

	private void notifyProgress()
	{
		int progress = getProgress();
		for (OnProgressListener l : _progressListeners)
		{
			l.onProgress(progress);
		}
	}

	private void notifyPlayState(OnPlayStateChangeListener.Playing playing)
	{
		for (OnPlayStateChangeListener l : _playStateListeners)
		{
			l.onPlayStateChange(playing);
		}
	}

	private final PlayerListener _playerListener = new PlayerListener();

	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if (mp != _player)
			{
				return;
			}
			_state = State.READY;
			_duration = mp.getDuration();
			if (_position > 0)
			{
				mp.seekTo(_position);
			}
			for (OnReadyListener l : _readyListeners)
			{
				l.onReady();
			}
			if (_wantsToPlay && _state == State.READY)
			{
				play();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if (mp != _player)
			{
				return;
			}
			_wantsToPlay = false;
			_position = mp.getCurrentPosition();
			if (_state == State.PLAYING)
			{
				stopped();
			}
			for (OnFinishedListener l : _finishedListeners)
			{
				l.onFinishedPlaying();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if (mp != _player)
			{
				return true;
			}
			// a player in the error state is of no further use; the listeners may already release it (close)
			boolean wasPlaying = _state == State.PLAYING;
			_wantsToPlay = false;
			_state = State.UNPREPARED;
			_handler.removeCallbacks(_progressRunnable);
			for (OnErrorListener l : _errorListeners)
			{
				l.onError(mp, what, extra);
			}
			if (mp == _player)
			{
				_player.release();
				_player = null;
			}
			if (wasPlaying)
			{
				notifyPlayState(OnPlayStateChangeListener.Playing.NO);
			}
			return true;
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
		{
			_videoWidth = width;
			_videoHeight = height;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = _size != null ? _size.width : MeasureSpec.getSize(widthMeasureSpec);
		int h = _size != null ? _size.height : MeasureSpec.getSize(heightMeasureSpec);
		if (_videoWidth > 0 && _videoHeight > 0 && w > 0 && h > 0)
		{
			// fit the video into the box, keeping its aspect ratio
			if ((long) _videoWidth * h > (long) w * _videoHeight)
			{
				h = (int) ((long) w * _videoHeight / _videoWidth);
			}
			else
			{
				w = (int) ((long) h * _videoWidth / _videoHeight);
			}
		}
		setMeasuredDimension(w, h);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
	{
		_surface = new Surface(texture);
		if (_player != null)
		{
			_player.setSurface(_surface);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
	{
		if (_player != null)
		{
			_player.setSurface(null);
		}
		_surface.release();
		_surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
	{
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture)
	{
	}
}
