/*
 * Foreground service that shows an ongoing notification for the playable MediaPlaybackManager
 * holds as background audio, and maps notification taps to that playable's delegate. Every start
 * command first re-reads the playable, rebuilds the notification text and pending intents and
 * re-posts it as foreground notification 11, then acts on the intent action. The service stops
 * itself when no playable is registered, when the playable is in RESET state, or on a stop action.
 * It returns START_STICKY, so a restart may deliver a null intent, which only refreshes the
 * notification.
 */
package com.ey.performance.android.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.delegates.IPlayable;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service
{
    /**
     * Used to aim the notification's explicit intents back at this service.
     */
    public static final String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject OverlayFactory _overlayFactory;
    private AudioPlayable _playable = null;
    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate() {
        // Fills the @Inject fields; they are null until this runs, so it must come before any
        // other use.
        MainApplication.getApplication()
                .getApplicationGraph()
                .inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.imageViewAudioNotificationExpand, R.drawable.collapse_dark);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.play_dark)
                .setOngoing(true)
                .setContent(_remoteView);


        // The first updatePlayable puts the service in the foreground right after creation.
        updatePlayable();
    }

    private void updatePlayable() {
        // Fetched again on every call, so the notification follows whichever overlay registered
        // most recently.
        _playable =  _mediaPlaybackManager.getBackgroundAudioPlayable();

        if(_playable == null) {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
            return;
        }

        String displayTitle = _playable.getDisplayTitle();

        _builder.setTicker(displayTitle);

        _remoteView.setTextViewText(R.id.textViewAudioNotificationTitle, displayTitle);
        _remoteView.setTextViewText(R.id.textViewAudioNotificationFolio, _playable.getDisplaySubtext());

        Intent toggleIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
        // The extra holds the overlay uri as a string, or "null" when uri is null.
        toggleIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
        toggleIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        // The toggle and stop PendingIntents share request code 0 but have different actions, so
        // they stay separate, and FLAG_UPDATE_CURRENT refreshes their extras.
        _remoteView.setOnClickPendingIntent(R.id.imageViewAudioNotificationPlayPause, PendingIntent.getService(MainApplication.getAppContext(), 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
        stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
        stopIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        _remoteView.setOnClickPendingIntent(R.id.imageViewAudioNotificationDismiss, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Re-posting under the same id replaces the notification shown before.
        startForeground(11, _builder.build());
    }

    private void updatePlayState() {
        // PAUSED shows the play icon and PLAYING the pause icon; RESET stops without re-posting,
        // and any other state re-posts the layout unchanged.
        switch(_playable.getPlayDelegate().getPlayState()) {
            case PAUSED:
                _remoteView.setImageViewResource(R.id.imageViewAudioNotificationPlayPause, R.drawable.play_dark);
                break;
            case PLAYING:
                _remoteView.setImageViewResource(R.id.imageViewAudioNotificationPlayPause, R.drawable.pause_dark);
                break;
            case RESET:
                stopSelf();
                return;
        }

        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;

        // Runs before any action, so a null playable skips every action and updatePlayable has
        // already called stopSelf.
        updatePlayable();

        if (_playable != null) {
            IPlayable playDelegate = _playable.getPlayDelegate();

            // Flips between playing and paused from the single play/pause button.
            if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                switch (playDelegate.getPlayState()) {
                    case PAUSED: {
                        playDelegate.play();
                        break;
                    }
                    case PLAYING: {
                        playDelegate.pause();
                        break;
                    }
                    case RESET: {
                        stopSelf();
                        break;
                    }
                }
            } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.play();
            } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.pause();
            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                // updatePlayable has already re-posted, and this then sets the play/pause icon and
                // posts again.
                updatePlayState();
            } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.reset();
                // Clearing the registration makes later commands find no playable and stop at
                // once.
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        return START_STICKY;
    }
}
