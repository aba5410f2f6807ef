/*
 * Builds and reposts one media-style notification under a fixed id, so each show replaces the last
 * one and a cancel removes it. The player hands over its MediaSessionCompat with setSession and a
 * sub-text with setDescription. It then calls showPauseNotification while playing and
 * showPlayNotification while paused. The notification's button sends a broadcast within the app
 * package. The receiver registered in the constructor turns that broadcast into play or pause on
 * the session's transport controls, so a tap reaches the player through the same session callback
 * as any other controller. Nothing is shown, and taps are ignored, until a session is set.
 */
package com.melvarex.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.melvarex.modelemagazine.R;

/**
 * The podcast player's media notification: the session's title, album and artwork, the time
 * elapsed, and one play or pause button that goes through the session's transport controls, as the
 * player's own ACTION_PLAY and ACTION_PAUSE do.
 */
public class PodcastNotificationManager {

    /**
     * One id is used for every post, so showNotification replaces the previous notification
     * instead of adding a second one, and cancelNotification can remove it.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "podcast_player";
    private static final String ACTION_PLAY = "com.melvarex.modelemagazine.audioplayer.NOTIFICATION_PLAY";
    private static final String ACTION_PAUSE = "com.melvarex.modelemagazine.audioplayer.NOTIFICATION_PAUSE";

    private final Context context;
    private final NotificationManagerCompat notificationManager;
    private MediaSessionCompat session;
    private String description;

    public PodcastNotificationManager(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
        // Notification channels exist only from Android O on, and low importance keeps the
        // player's notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_player_name), NotificationManager.IMPORTANCE_LOW));
        }
        IntentFilter filter = new IntentFilter(ACTION_PLAY);
        filter.addAction(ACTION_PAUSE);
        // The receiver reads the session field when a broadcast is delivered, not when it is
        // registered, so a session set later is still the one that gets controlled.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A tap that arrives before setSession has nothing to control and is dropped.
                if (session == null) {
                    return;
                }
                MediaControllerCompat.TransportControls controls = session.getController().getTransportControls();
                // The filter admits only the two actions, so any action other than ACTION_PLAY
                // means pause.
                if (ACTION_PLAY.equals(intent.getAction())) {
                    controls.play();
                } else {
                    controls.pause();
                }
            }
        }, filter);
    }

    public void setSession(MediaSessionCompat session) {
        this.session = session;
    }

    /**
     * Shown as the sub-text from the next notification on.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * While playing: the button pauses.
     */
    public void showPauseNotification() {
        showNotification(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE);
    }

    /**
     * While paused: the button plays.
     */
    public void showPlayNotification() {
        showNotification(android.R.drawable.ic_media_play, "Play", ACTION_PLAY);
    }

    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Does nothing until a session is set, since the content comes from the session's metadata.
     */
    private void showNotification(int icon, String title, String action) {
        if (session == null) {
            return;
        }
        // The intent is addressed to this app's package, so the broadcast goes only to the
        // receiver registered in the constructor.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // Both buttons use request code 0, but their intents differ by action, so play and pause
        // get separate PendingIntents. Android 12 and later require the mutability flag to be
        // chosen explicitly.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // MediaStyle ties the notification to the session token so the system can show the
        // session's controls. Compact-view index 0 keeps the single play or pause action visible
        // when the notification is collapsed. The sub-text is whatever description was last set.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSubText(description)
                .addAction(icon, title, pendingIntent)
                .setStyle(new MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0));

        // Title, album and artwork are read fresh from the session on every show, so a later show
        // picks up metadata set since the last one. With no metadata yet, the notification goes
        // out without them.
        MediaMetadataCompat metadata = session.getController().getMetadata();
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                    .setLargeIcon(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        }
        // Posting under the fixed id swaps the play and pause versions in place.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
