/*
 * Plays one audio overlay through a MediaPlayer that is built on the first play and prepared
 * asynchronously. The inner ContentPlayDelegate subclass holds play state and volume, and it
 * rejects calls made off the main thread. play() registers this object with MediaPlaybackManager,
 * as background audio or as focus content depending on continuePlayingInBackground. onPrepared
 * then seeks to the saved position, applies the delegate's volume and starts playback only if the
 * delegate is in PLAYING state. Sound starts only after audio focus is granted, and later focus
 * changes duck, pause or release the player. A self-reposting UI-thread runnable feeds a
 * ProgressListener and stops tracking once playback ends; overlay actions and completion go
 * through the same delegate.
 */
package com.ey.performance.android.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.IPlayableContent;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.delegates.ContentPlayDelegate;
import com.ey.performance.android.content.delegates.IPlayable;
import com.ey.performance.android.content.overlays.binding.IOverlayActionTarget;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.AudioOverlay;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OverlayAction;
import com.ey.performance.android.foliomodel.PauseOverlayAction;
import com.ey.performance.android.foliomodel.StartOverlayAction;
import com.ey.performance.android.foliomodel.StopOverlayAction;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.utils.MediaUtils;
import com.ey.performance.android.utils.concurrent.CalledFromWrongThreadException;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

public class AudioPlayable implements
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        IPlayableContent,
        IOverlayActionTarget
{
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final AudioOverlay _audioOverlay;
    private final Article _article;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    /**
     * Null means no player exists, so the next play() builds and prepares a new one; release() and
     * reset() both set it back to null.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * Position in milliseconds. It is saved by release() and by the progress runnable, zeroed by
     * reset(), and reapplied with seekTo in onPrepared, so a play after release resumes where
     * playback stopped.
     */
    private int _seekProgress = 0;
    /**
     * Filled in onPrepared and stays 0 until the first prepare finishes; release() does not clear
     * it.
     */
    private int _duration = 0;
    /**
     * Lets abandonFocus give up focus only after a request was actually granted, and only once.
     */
    private boolean _hasDeviceAudioFocus = false;
    /**
     * True only from onPrepared until release() or reset(); volume, start and position reads wait
     * for it because the player is still preparing before then.
     */
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;
    private final int _pauseAssetCount;
    /**
     * Delay in milliseconds between progress reports while playing; onPrepared may lower it but
     * never raises it above 314.
     */
    private int _progressUpdateInterval = 314;
    private final IPlayable _playDelegate;

    /**
     * Each override first calls the base class, and a false result stops the override before it
     * touches the player, so the base class decides whether a transition happens.
     */
    private class ContentPlayable extends ContentPlayDelegate
    {
        public ContentPlayable(IPlayableContent content)
        {
            super(content);
        }

        @Override
        public boolean play()
        {
            if (!_threadUtils.isMainThread()) {
                throw new CalledFromWrongThreadException("Must call play() on main thread");
            }

            if (!super.play()) {
                return false;
            }

            _tracker.trackStart(false);

            // Builds the player lazily, and only on the first play after construction, release or
            // reset.
            if (_mediaPlayer == null) {
                try {

                    DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);

                    // Background overlays register as the playable BackgroundAudioService shows in
                    // its notification; the others register as focus content.
                    if (_audioOverlay.continuePlayingInBackground) {
                        _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                    }
                    else {
                        _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                    }

                    _mediaPlayer = _mediaUtils.getMediaPlayer();
                    _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                    _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                    _mediaPlayer.setOnPreparedListener(AudioPlayable.this);

                    _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                    _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // prepareAsync returns at once and playback continues in onPrepared, which
                    // starts the player if the delegate is still PLAYING.
                    _mediaPlayer.prepareAsync();
                }
                catch (Exception e) {
                    // Any setup failure discards the half-built player, and reset() also sets the
                    // position back to 0.
                    DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                    reset();
                    release();
                }
            } else if ( _isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                gainFocusAndStartPlaying();
            }

            return true;
        }

        @Override
        public boolean pause()
        {
            if (!_threadUtils.isMainThread()) {
                throw new CalledFromWrongThreadException("Must call pause() on main thread");
            }

            if (!super.pause()) {
                return false;
            }

            if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                _mediaPlayer.pause();
            }

            // Tracking stops even when the player was not actually playing, for example while
            // still preparing.
            _tracker.trackStop();
            return true;
        }

        @Override
        public void release()
        {
            if (!_threadUtils.isMainThread()) {
                throw new CalledFromWrongThreadException("Must call release() on main thread");
            }

            super.release();
            if (_mediaPlayer != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
                if (_progressListener != null ) {
                    // The listener gets the previously stored position, because the player's
                    // current position is read only on the next line.
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
                // Saves the position so the next prepare seeks back to it.
                _seekProgress = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.release();
                _mediaPlayer = null;
                _isMediaPlayerPrepared = false;
                abandonFocus();
            }
        }

        @Override
        public boolean reset()
        {
            if (!_threadUtils.isMainThread()) {
                throw new CalledFromWrongThreadException("Must call reset() on main thread");
            }

            // Progress is zeroed and reported before the base class is consulted, so this happens
            // even when reset() then returns false.
            _seekProgress = 0;
            if (_progressListener != null) {
                _progressListener.onProgress(false, _seekProgress, _duration);
            }

            if (!super.reset()) {
                return false;
            }

            DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);

            if (_mediaPlayer != null) {
                // Unlike release(), this drops the player without reading its position, so
                // playback restarts from 0.
                _mediaPlayer.release();
                _mediaPlayer = null;
                _isMediaPlayerPrepared = false;
                abandonFocus();
            }
            return true;
        }

        @Override
        public boolean changeVolume(float volume)
        {
            if (super.changeVolume(volume)) {
                // An unprepared player is skipped; onPrepared applies the delegate's volume once
                // preparation ends.
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                    _mediaPlayer.setVolume(volume, volume);
                }

                return true;
            }

            return false;
        }
    }

    public AudioPlayable(
            Article article,
            AudioOverlay overlay,
            int pauseAssetCount,
            OverlayTracker tracker,
            ThreadUtils threadUtils,
            MediaUtils mediaUtils,
            MediaPlaybackManager mediaPlaybackManager)
    {
        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _article = article;
        _audioOverlay = overlay;
        _playDelegate = new ContentPlayable(this);
    }

    public void setProgressListener(ProgressListener listener)
    {
        _progressListener = listener;
        if (_progressListener != null) {
            // A delay of 0 pushes the current state to the new listener at once.
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay()
    {
        return _audioOverlay;
    }

    public Article getArticle()
    {
        return _article;
    }

    private void gainFocusAndStartPlaying()
    {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        // The player starts only when focus is granted; a refusal pauses through the delegate so
        // its state no longer says PLAYING.
        if (_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();
            if (_progressListener != null) {
                // Restarts the progress loop, which ends by itself whenever a run finds the player
                // not playing.
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        }
        else {
            _playDelegate.pause();
        }
    }

    private void abandonFocus()
    {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    /**
     * Runs on the UI thread. It reposts itself every _progressUpdateInterval ms only while the
     * player reports playing, and it stops the tracker on any run that finds no playing player,
     * even without a listener.
     */
    private final Runnable _progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_progressListener != null) {
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                    boolean isPlaying = false;
                    try {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                    }
                    catch (IllegalStateException e) {
                        // Player is in an invalid state; report the last known progress as not playing
                    }
                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);
                    if (isPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                } else {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }

            boolean stillPlaying = false;
            try {
                stillPlaying = _mediaPlayer != null && _mediaPlayer.isPlaying();
            }
            catch (IllegalStateException e) {
                // Player is in an invalid state; treat it as not playing
            }
            if (!stillPlaying) {
                _tracker.trackStop();
            }
        }

    };

    public String getDisplayTitle()
    {
        String title = _article.getTitle();
        // A blank title falls back to the overlay id; for example, a title of "  " yields the id.
        return (title == null || title.trim().isEmpty() ? _audioOverlay.id : title).trim();
    }

    public String getDisplaySubtext()
    {
        // Uses the folio number, then the magazine title when that is blank, and returns "" when
        // there is no folio or both are null.
        String subtext = null;
        final Folio folio = _article.getFolio();
        if (folio != null) {
            subtext = folio.getFolioNumber();
            if (subtext == null || subtext.trim().isEmpty()) {
                subtext = folio.getMagazineTitle();
            }
        }

        return (subtext == null ? "" : subtext).trim();
    }

    public int getDuration()
    {
        return _duration;
    }

    public int getProgress()
    {
        return _seekProgress;
    }

    @ Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @ Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
        // Other action types are ignored.
        if (action instanceof  StartOverlayAction) {
            _playDelegate.play();
        }
        else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        }
        else if (action instanceof StopOverlayAction) {
            // reset() already drops the player, so the following release() skips its player branch
            // and the saved position stays 0.
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // Callbacks from a player that has since been replaced or released are ignored.
        if (player != null && _mediaPlayer == player) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
            _isMediaPlayerPrepared = true;
            _duration = _mediaPlayer.getDuration();
            if (_duration > 0 && _pauseAssetCount > 0) {
                // Shortens the interval for short clips with many pause assets. For example, 2000
                // ms with 10 assets gives 2000/10/2 = 100 ms, while 60000 ms with 10 assets gives
                // min(314, 3000) = 314.
                _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
            }
            _mediaPlayer.seekTo(_seekProgress);
            _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
            // Only a delegate still in PLAYING state starts playback; a pause during preparation
            // leaves the player prepared but silent.
            switch (_playDelegate.getPlayState()) {
                case PLAYING:
                    gainFocusAndStartPlaying();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        if (player != null && _mediaPlayer == player) {
            DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
            // Completion ends the overlay like a stop action, so the next play starts over from 0.
            _tracker.trackStop();
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion next, which resets and releases this
        // overlay.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                // Ducks to 20 % volume; a later AUDIOFOCUS_GAIN restores 1.0 through the same
                // delegate path.
                _playDelegate.changeVolume(0.2f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                // release() also saves the position and abandons focus, so a later play resumes
                // from here after requesting focus again.
                _playDelegate.release();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                _playDelegate.changeVolume(1.0f);
                break;
            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }

    public interface ProgressListener
    {
        /**
         * progress and duration are in milliseconds, and duration is 0 before the first prepare.
         */
        void onProgress(boolean isPlaying, int progress, int duration);
    }
}
