/*
 * Robolectric shadows that connect the pieces the tests rely on. The session shadow records the
 * callback and the metadata in static fields, and the controller shadow returns that metadata. The
 * transport shadow calls that callback, so a controller's play, pause or stop reaches the
 * service's session callback. The player shadow keeps PlaybackParams per player. The shadows take
 * effect only in tests that list them in @Config.
 */
package com.melvarex.modelemagazine;

import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * The host's part that Robolectric leaves out. On a device the system routes a controller's
 * transport controls to the session's callback and the session's metadata to its controllers, and
 * the native player keeps its playback params; Robolectric's session manager is a do-nothing
 * proxy and its player has no params.
 */
public final class HostShadows {

    private HostShadows() {
    }

    /** Keeps what the last session set, as the system's session record does. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * Static so that the separate Controller and Transport shadow objects can reach it. Each
         * new session overwrites it, so only the last session is served.
         */
        static MediaSession.Callback callback;
        /**
         * Volatile because the metadata can be set off the test thread, for example when Glide's
         * artwork arrives, while waitFor polls it from the test thread.
         */
        static volatile MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback, Handler handler) {
            callback = sessionCallback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata sessionMetadata) {
            metadata = sessionMetadata;
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected MediaMetadata getMetadata() {
            // Returns the last session's metadata, whichever session this controller belongs to.
            return Session.metadata;
        }
    }

    /** Hands play, pause and stop to the callback that the session set. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @Implementation
        protected void play() {
            Session.callback.onPlay();
        }

        @Implementation
        protected void pause() {
            Session.callback.onPause();
        }

        @Implementation
        protected void stop() {
            Session.callback.onStop();
        }
    }

    /** Keeps the params; as on a device, a non-zero speed starts a paused player. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * The real MediaPlayer, so that isPlaying and start go through ShadowMediaPlayer's state
         * handling.
         */
        @RealObject
        private MediaPlayer player;
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams playbackParams) {
            params = playbackParams;
            // A speed of 0 only stores the params, and a player that is already playing is left as
            // it is.
            if (params.getSpeed() != 0 && !player.isPlaying()) {
                player.start();
            }
        }
    }
}
