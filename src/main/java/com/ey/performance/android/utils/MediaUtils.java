/*
 * Wraps the system audio manager for media button handling, remote control clients, media player
 * creation and starting the background audio service. The audio manager is fetched once from the
 * application context at construction and shared by every method. registerRemoteControlClient
 * first registers the receiver's class for media buttons. It then builds a client whose pending
 * intent broadcasts media button events to that same class. unregisterRemoteControlClient removes
 * only the client, so the media button registration stays in place.
 */
package com.ey.performance.android.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.content.overlays.AudioPlayable;
import com.ey.performance.android.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils
{
    private final AudioManager _audioManager;

    @Inject
    public MediaUtils()
    {
        _audioManager =
                (AudioManager) MainApplication.getAppContext().getSystemService(
                        Context.AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver)
    {
        // Only the receiver's class, within this app's package, is addressed, so the instance
        // passed in is not itself registered.
        ComponentName remoteComponent =
                new ComponentName(MainApplication.getAppContext().getPackageName(),
                        receiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(remoteComponent);
    }

    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver)
    {
        /*
         * RemoteControlClient is pluggable - Register the client
         */
        registerMediaButtonEventReceiver(receiver);
        ComponentName remoteComponent =
                new ComponentName(MainApplication.getAppContext().getPackageName(),
                        receiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(remoteComponent);
        // Request code 0 and no flags are used. The broadcast is explicit, targeting the
        // receiver's class by component.
        PendingIntent mediaPendingIntent =
                PendingIntent.getBroadcast(MainApplication.getAppContext(), 0,
                        mediaButtonIntent, 0);

        RemoteControlClient remoteControlClient =
                new RemoteControlClient(mediaPendingIntent);

        _audioManager.registerRemoteControlClient(remoteControlClient);

        // The client advertises only play, pause and stop as transport controls.
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP
        );

        return remoteControlClient;
    }

    public void unregisterRemoteControlClient(
            RemoteControlClient remoteControlClient)
    {
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    public AudioManager getAudioManager()
    {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer()
    {
        // Returns a fresh player on each call; the caller owns it and must release it.
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable audioPlayable, String action)
    {
        Intent audioIntent = new Intent(action);
        // String.valueOf turns a null overlay URI into the text "null" instead of leaving the
        // extra absent.
        audioIntent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
        audioIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        Context context = MainApplication.getAppContext();
        // The service is started from the application context, so no activity needs to be current.
        context.startService(audioIntent);
    }
}
