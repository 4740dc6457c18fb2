package com.ey.performance.android.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.content.delegates.IPlayable;
import com.ey.performance.android.content.overlays.AudioPlayable;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.AudioOverlay;
import com.ey.performance.android.folioview.FolioActivity;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A manager for managing media playback and coordinating between non-playable UI components and the active playable
 * content.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MediaUtils _mediaUtils;

    /**
     * The content playing in the current article. It is cleared when stopped, when the focus
     * article changes, or when the folio activity finishes.
     */
    private IPlayableContent _foregroundPlayable = null;
    /**
     * This field is static, so the background audio reference is shared by every instance, unlike
     * the foreground playable.
     */
    private static AudioPlayable _backgroundAudioPlayable = null;

    /**
     * The client is registered whenever background audio is set, and is unregistered and nulled
     * when the audio is cleared to null.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    /**
     * This listener listens to changes in the play state of the current background audio and passes through
     * changes to the background audio service and the remote control client.
     */
    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener =
            new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState playState) {
            // Events from any playable other than the current background audio are ignored.
            if (_backgroundAudioPlayable == playable) {
                // Every play state change resends the notification update command to the
                // background audio service.
                _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable,
                        "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                if (_backgroundAudioRemoteControlClient != null) {
                    // Any state other than PLAYING is reported to the remote control client as
                    // paused.
                    _backgroundAudioRemoteControlClient.setPlaybackState(
                            (playState == IPlayable.PlayState.PLAYING) ? RemoteControlClient.PLAYSTATE_PLAYING
                                    : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    /**
     * A handler that pauses and releases the foreground media when the folio activity pauses.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data) {
            // Only a pausing FolioActivity stops foreground media. Pauses of other activities are
            // ignored.
            if (data instanceof FolioActivity && _foregroundPlayable != null) {
                _foregroundPlayable.getPlayDelegate().pause();
                _foregroundPlayable.getPlayDelegate().release();

                // On an ordinary pause the playable is released but kept. The reference is dropped
                // only when the activity is finishing.
                if (data.isFinishing()) {
                    _foregroundPlayable = null;
                }
            }
        }
    };

    /**
     * Constructor
     */
    @Inject
    public MediaPlaybackManager() {
        // The application may not be available
        if (MainApplication.getApplication() != null) {
            // Without an application, the lifecycle service is still null at the check below. In
            // that case the pause handler is not registered, even if the fields are injected
            // later.
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        // The lifecycle service or its signal may not be available
        if (_activityLifecycleService != null && _activityLifecycleService.getActivityPausedSignal() != null) {
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        }
    }

    /**
     * Sets a playable content as the current foreground content.  The foreground content is always stopped before a
     * new foreground playable is started.  The foreground playable is distinct from the background audio articles in
     * that it is not the audio that is playing via a persistent background service.
     *
     * @param playable The current foreground playable
     */
    public void setFocusContent(IPlayableContent playable) {
        // Setting the same playable again does nothing. Passing null stops only the foreground. A
        // non-null playable also pauses and releases the background audio, but the background
        // reference is kept.
        if (_foregroundPlayable != playable) {
            // Stop the foreground playable, and the background playable when new content takes focus
            stopPlayables(playable != null, true);

            _foregroundPlayable = playable;
        }
    }

    /**
     * Sets the background audio playable and updates the remote control client accordingly.
     *
     * @param playable The audio playable to set as the current background audio
     */
    public void setBackgroundAudioPlayable(AudioPlayable playable) {
        // Passing null stops the background and leaves the foreground playing. A non-null playable
        // also stops the foreground. Setting the same playable skips this block but still
        // refreshes the remote control client below.
        if (_backgroundAudioPlayable != playable) {
            // Stop the background playable, and the foreground playable when a new background playable is set
            stopPlayables(true, playable != null);

            // Remove the only listener on this playable
            if (_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            // Set the current background playable reference
            _backgroundAudioPlayable = playable;

            // Listen for changes in the playstate so we can notify the notification service of pause/play state changes
            if (_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);

                // The current state is pushed once, so the notification matches the new playable
                // without waiting for a state change.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable,
                        _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // This runs even when the playable did not change. Each call re-registers the client,
        // republishes the metadata and reports the playable's actual play state.
        if (_backgroundAudioPlayable != null) {
            // Handle setting up the remote control interface
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            // The subtext fills author, artist and album. The display title is the only distinct
            // text field.
            String trackTitle = _backgroundAudioPlayable.getDisplaySubtext();
            _backgroundAudioRemoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, trackTitle)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, trackTitle)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, trackTitle)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration())
                    .apply();

            _backgroundAudioRemoteControlClient.setPlaybackState(
                    (_backgroundAudioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING)
                            ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
        } else {
            if (_backgroundAudioRemoteControlClient != null) {
                _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
                _backgroundAudioRemoteControlClient = null;
            }
        }
    }

    /**
     * Stops either the background or foreground playables
     *
     * @param stopBackground True to stop the current background playable
     * @param stopForeground True to stop the current foreground playable
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground) {
        // Stopping the background pauses and releases it but keeps the reference. Stopping the
        // foreground also clears it.
        if (_backgroundAudioPlayable != null && stopBackground) {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopForeground) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();

            _foregroundPlayable = null;
        }
    }

    /**
     * @return The current foreground content
     */
    public IPlayableContent getFocusContent() {
        return _foregroundPlayable;
    }

    /**
     * @return The current background audio playable
     */
    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    /**
     * Called when the user has changed focus and wants to hand off focus to a different article.  If one is playing
     * the foreground article it will be stopped.  Background running audio will not be modified in any way.
     */
    public void onFocusArticleChanged() {
        if (_foregroundPlayable != null) {
            // Here reset is called before release rather than pause. Background audio is not
            // touched.
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();

            _foregroundPlayable = null;
        }
    }

    /**
     * Listens for receiver broadcasts (media events) and calls handlers to play/pause/stop media
     *
     * @param context Context of the application
     * @param intent Intent called for
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // Just pause all audio to be safe. Don't know who is listening
            if (_foregroundPlayable instanceof AudioPlayable) {
                // Only foreground content that is an AudioPlayable reaches this point. Other
                // foreground playables keep running on this event.
                IPlayable foregroundDelegate = _foregroundPlayable.getPlayDelegate();
                AudioOverlay audio = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();

                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s",
                        audio.id);

                foregroundDelegate.pause();
            }

            if (_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s",
                        _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null) {
            // Only handle notification actions if we have a playable to listen to them for

            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // Don't handle downs
                String command = null;
                // Only key ups reach this switch, so each press sends one command. Unlisted key
                // codes leave command null and are dropped.
                switch(keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        command = "TOGGLE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        command = "PLAY_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        command = "PAUSE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        command = "STOP_BACKGROUND_AUDIO";
                        break;
                }

                if (command != null) {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, command);
                }
            }
        }
    }

    /**
     * Informs media manager of the Archive deletion action. Thus outside classes do not have to have knowledge of
     * what media is currently being handled and to retain encapsulation.
     *
     * @param folio The folio being archived
     */
    public void informOfArchive(Folio folio) {
        // Archiving and download cancellation share one rule: stop background audio only when it
        // belongs to this folio.
        stopBackgroundAudio(folio);
    }

    /**
     * Informs media manager of the Folio download cancellation action. Thus outside classes do not have to have
     * knowledge of what media is currently being handled and to retain encapsulation.
     *
     * @param folio The folio being cancelled
     */
    public void informOfDownloadCancellation(Folio folio) {
        stopBackgroundAudio(folio);
    }

    /**
     * Stops the background audio if it belongs to the given folio
     *
     * @param folio The folio being archived or downloaded cancelled
     */
    private void stopBackgroundAudio(Folio folio) {
        // The folio is compared by reference, so it must be the same instance that owns the audio.
        // The stop goes through the service command, so the reference and the remote control
        // client are left unchanged here.
        if (_backgroundAudioPlayable != null &&
                _backgroundAudioPlayable.getArticle().getFolio() == folio) {
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable,
                    "STOP_BACKGROUND_AUDIO");
        }
    }

}
