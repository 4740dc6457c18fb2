/*
 * Playback state for one video overlay: seek time and the playing flag sit behind the inherited
 * read/write lock, and their setters can fire a signal after the lock is released. It also records
 * where playback finished and owns an analytics tracker for the overlay.
 */
package com.ey.performance.android.folioview.model;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.overlays.VideoOverlayTracker;
import com.ey.performance.android.content.overlays.CustomVideoView;
import com.ey.performance.android.foliomodel.VideoOverlay;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

  private int _seekTime = 0;
  private boolean _isPlaying = false;
  // -1 when the video has not finished, otherwise where playback finished
  private int _finishedPlayingSeekTime = -1;
  /**
   * Field initializers run after the superclass constructor has injected _signalFactory, so it is
   * already set here.
   */
  private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
  private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
  private VideoOverlayTracker _tracker;
  
  public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
    super(overlay, article);

    MainApplication.getApplication().getApplicationGraph().inject(this);
    _tracker = new VideoOverlayTracker(overlay, article);
  }

  public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
    return _seekTimeChangedSignal;
  }

  public void setSeekTime(int value, CustomVideoView context, DispatchChange dc) {
    _writeLock.lock();
    try {
      _seekTime = value;
    } finally {
      _writeLock.unlock();
    }

    // Dispatch happens after the lock is released; passing NO stores the value without notifying
    // listeners.
    if(dc == DispatchChange.YES) {
      _seekTimeChangedSignal.dispatch(context);
    }
  }

  public int getSeekTime() {
    _readLock.lock();
    try {
      return _seekTime;
    } finally {
      _readLock.unlock();
    }
  }

  public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
    return _isPlayingChangedSignal;
  }

  public void setPlaying(boolean value, Object context, DispatchChange dc) {
    _writeLock.lock();
    try {
      _isPlaying = value;
    } finally {
      _writeLock.unlock();
    }

    if(dc == DispatchChange.YES) {
      _isPlayingChangedSignal.dispatch(context);
    }
  }

  public boolean isPlaying() {
    _readLock.lock();
    try {
      return _isPlaying;
    } finally {
      _readLock.unlock();
    }
  }

  public void setFinishedSeekTime(int value) {
    _finishedPlayingSeekTime = value;
  }

  public int getFinishedSeekTime() {
    return _finishedPlayingSeekTime;
  }

  /**
   * Returns seek time to 0 and stops playback without firing either signal; the finished seek time
   * is left as it was.
   */
  public void reset() {
    _writeLock.lock();
    try {
      _isPlaying = false;
      _seekTime = 0;
    } finally {
      _writeLock.unlock();
    }
  }

  public VideoOverlayTracker getTracker() {
    return _tracker;
  }
}
