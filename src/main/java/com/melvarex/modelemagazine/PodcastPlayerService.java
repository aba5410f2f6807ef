/*
 * Plays one podcast episode at a time for clients bound through LocalBinder, which hand each
 * command to executeCommand as a Bundle holding an action string and episode details. The first
 * call sets up a media session, its metadata and artwork, and a MediaPlayer that prepares
 * asynchronously; onPrepared then starts playback and a once-per-second progress loop on the
 * main-thread handler. Play, pause and stop commands go through the session's transport controls
 * into its callback, while audio focus changes, headphone unplugging and phone calls pause or stop
 * playback directly. Each state change is published as a local broadcast carrying a STATUS_ code,
 * and the notification manager is switched between play and pause buttons to match.
 */
package com.melvarex.modelemagazine;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaSessionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.PodcastNotificationManager;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.IOException;

public class PodcastPlayerService extends Service implements MediaPlayer.OnCompletionListener,
                                                             MediaPlayer.OnPreparedListener,
                                                             MediaPlayer.OnErrorListener,
                                                             MediaPlayer.OnSeekCompleteListener,
                                                             MediaPlayer.OnInfoListener,
                                                             MediaPlayer.OnBufferingUpdateListener,
                                                             AudioManager.OnAudioFocusChangeListener {

    /**
     * Durations in milliseconds: ONE_MINUTE turns positions into whole minutes, and the other two
     * are the rewind and forward skip lengths.
     */
    public static final int ONE_MINUTE = 60000;
    public static final int TEN_SECONDS = 10000;
    public static final int THIRTY_SECONDS = 30000;

    /**
     * Action of the local broadcast that publishMediaEvent sends, and the Bundle key under which
     * clients put the command action read by handleIncomingCommand.
     */
    public static final String PODCAST_SERVICE_EVENT = "podcast_service_event";
    public static final String PODCAST_ACTION = "podcast_action";

    /**
     * Values published under the "status" extra; STATUS_STARTED also carries "media_length" and
     * STATUS_IN_PROGRESS carries "media_position", both in milliseconds.
     */
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_RESUMED = 4;
    public static final int STATUS_STOPPED = 5;

    private MediaPlayer mediaPlayer;
    private MediaSessionManager mediaSessionManager;
    private MediaSessionCompat mediaSession;

    private AudioManager audioManager;
    /**
     * Position in milliseconds saved by pauseMedia and sought back to by resumeMedia before
     * starting again; it starts at 0.
     */
    private int resumePosition;

    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes it; a pause
     * by the user leaves it false, so regaining focus then does not restart audio.
     */
    private boolean audioPauseTransient;

    /**
     * Episode details copied from the latest command Bundle; mediaURL is the player's data source
     * and imageURL the artwork loaded by Glide.
     */
    private String mediaTitle;
    private String mediaSubTitle;
    private String mediaURL;
    private String imageURL;

    /**
     * Posts to the main looper, so the progress loop reads the player on the main thread.
     */
    private Handler handler;

    private PodcastNotificationManager podcastNotificationManager;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    private IBinder binder;

    /**
     * Progress loop: while the player is playing it reposts itself every 1000 ms and publishes the
     * position whenever it has changed. Returning early, without reposting, ends the loop, so
     * resumePlayer and onPrepared post it again; both remove any pending copy first so only one
     * loop runs.
     */
    private final Runnable reportProgressTask = new Runnable() {

        // Last published position, kept across runs so a position that has not moved is not sent
        // again; starting at -1 makes the first reading always go out.
        private int currentPosition = -1;

        @Override
        public void run() {
            if (mediaPlayer == null || (!isMediaPlayerPlaying())) {
                return;
            }
            int pos = mediaPlayer.getCurrentPosition();
            if (pos != currentPosition) {
                currentPosition = pos;
                Bundle bundle = new Bundle();
                bundle.putInt("media_position", currentPosition);
                publishMediaEvent(STATUS_IN_PROGRESS, bundle);

                //for updating the notification
                if ((currentPosition % ONE_MINUTE) < 1000) {
                    sendTimeElapsedNotification();
                }

            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Pauses on ACTION_AUDIO_BECOMING_NOISY, which the system sends when output is about to move
     * to the speaker, for example when headphones are unplugged; pausePlayer also swaps the
     * notification and publishes STATUS_PAUSED.
     */
    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mediaPlayer != null && isMediaPlayerPlaying()) {
                pausePlayer();
            }
        }
    };

    /**
     * Sets up what lives for the whole service: the binder, the noisy receiver and call listener
     * (both undone in onDestroy), the notification manager and the handler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        binder = new LocalBinder();
        registerBecomingNoisyReceiver();
        setUpCallStateListener();
        podcastNotificationManager = new PodcastNotificationManager(getApplicationContext());
        handler = HandlerCompat.createAsync(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Clients bind to get the service instance itself, so its public methods are called directly
     * within the same process.
     */
    public class LocalBinder extends Binder {
        public PodcastPlayerService getService() {
            return PodcastPlayerService.this;
        }
    }

    /**
     * Entry point for every client command. Episode fields are overwritten from the Bundle on each
     * call, but session, artwork and player are built only on the first call, detected by
     * mediaSessionManager still being null; later episodes are switched by the PLAY_NEW_AUDIO
     * action instead. Setup failures are reported to analytics and the action is still dispatched.
     */
    public void executeCommand(Bundle bundle) {
        extractAudioDataFromBundle(bundle);
        // If focus is refused, audio already playing is stopped, yet the command below is still
        // handled.
        if (!requestAudioFocus()) {
            stopMedia();
        }
        if (mediaSessionManager == null) {
            try {
                initMediaSession();
                updateMetaData(null);
                loadPodcastImage();
                // No player is created without an audio URL, leaving mediaPlayer null until a
                // PLAY_NEW_AUDIO command builds one.
                if (!Utils.isEmptyString(mediaURL)) {
                    initMediaPlayer();
                }
            } catch (Exception e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
        handleIncomingCommand(bundle);
    }

    private void extractAudioDataFromBundle(Bundle bundle) {
        mediaTitle = bundle.getString("title");
        mediaSubTitle = bundle.getString("sub_title");
        mediaURL = bundle.getString("audio_url");
        imageURL = bundle.getString("image_url");
    }

    /**
     * The early return makes repeated calls harmless. The callback set here is what the transport
     * controls in handleIncomingCommand reach, so play, pause and stop requests take the same path
     * as any other controller of this session.
     */
    private void initMediaSession() {
        if (mediaSessionManager != null) {
            return;
        }
        mediaSessionManager = MediaSessionManager.getSessionManager(this);
        mediaSession = new MediaSessionCompat(getApplicationContext(), getString(R.string.audio_player_name));
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                resumePlayer();
            }
            @Override
            public void onPause() {
                super.onPause();
                pausePlayer();
            }
            @Override
            public void onStop() {
                super.onStop();
                stopMedia();
                performWhenAudioStopped();
            }
        });
    }

    /**
     * Restarts the progress loop after resuming, since pausing removed it.
     */
    private void resumePlayer() {
        resumeMedia();
        handler.removeCallbacks(reportProgressTask);
        handler.post(reportProgressTask);
        publishMediaEvent(STATUS_RESUMED, null);
    }

    /**
     * Shows the play-button notification, publishes STATUS_PAUSED and stops the progress loop;
     * pauseMedia does nothing unless audio is playing, but the notification and event are sent
     * either way.
     */
    private void pausePlayer() {
        pauseMedia();
        podcastNotificationManager.showPlayNotification();
        publishMediaEvent(STATUS_PAUSED, null);
        handler.removeCallbacks(reportProgressTask);
    }

    /**
     * Replaces the whole session metadata each time, so a null bitmap clears any earlier artwork;
     * title and sub-title come from the fields set by extractAudioDataFromBundle.
     */
    private void updateMetaData(Bitmap bitmap) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if (bitmap != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        }
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaTitle);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaSubTitle);

        mediaSession.setMetadata(builder.build());
    }

    private void initMediaPlayer() {
        // A player from the first call or an earlier episode is released before it is replaced.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Every listener is this service, so completion, errors, preparation and seeks all land in
        // the callbacks below.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(mediaURL);
            // Preparation finishes later in onPrepared, which starts playback; if setDataSource
            // throws, prepareAsync is never reached and the player stays unprepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        podcastNotificationManager.setSession(mediaSession);
    }

    /**
     * Requests lasting focus for the music stream and keeps the AudioManager for removeAudioFocus;
     * true only when the request is granted.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private boolean removeAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Shared end-of-playback step used by stop commands, completion and permanent focus loss:
     * publishes STATUS_STOPPED, ends the progress loop and removes the notification.
     */
    private void performWhenAudioStopped() {
        publishMediaEvent(STATUS_STOPPED, null);
        handler.removeCallbacks(reportProgressTask);
        podcastNotificationManager.cancelNotification();
    }

    /**
     * Fetches the artwork as a 150 dp square bitmap with no memory or disk cache; on success the
     * metadata is rebuilt with it, on failure the text-only metadata stays. Returning false in
     * both listener methods lets Glide continue its normal handling.
     */
    private void loadPodcastImage() {

        int imageSize = Utils.convertDpToPx(this, 150);

        Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageURL)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            updateMetaData(resource);
                            return false;
                        }
                    })
                    .apply(new RequestOptions().override(imageSize, imageSize))
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .submit();
    }

    private void handleIncomingCommand(Bundle bundle) {

        String action = bundle.getString(PODCAST_ACTION);

        // mediaSession is null only when session setup threw in executeCommand; without transport
        // controls, only a stop is honoured.
        if (mediaSession == null) {

            if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.ACTION_STOP")) {
                stopMedia();
                performWhenAudioStopped();
            }
            return;
        }

        // Play, pause and stop go through these controls into the session callback set in
        // initMediaSession.
        MediaControllerCompat.TransportControls controls = mediaSession.getController().getTransportControls();

        // Switching episodes: the new fields are read, the old audio stopped and its notification
        // removed, metadata reset without artwork until the new image loads, and a fresh player
        // built, with initMediaPlayer releasing the old one.
        if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.PLAY_NEW_AUDIO")) {
            extractAudioDataFromBundle(bundle);
            stopMedia();
            podcastNotificationManager.cancelNotification();
            updateMetaData(null);
            loadPodcastImage();
            initMediaPlayer();
        }
        else if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.ACTION_SET_SPEED")) {
            changeAudioSpeed(bundle, controls);
        }
        else if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.ACTION_REWIND")) {
            rewind();
        }
        else if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.ACTION_PLAY")) {
            controls.play();
        }
        else if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.ACTION_PAUSE")) {
            controls.pause();
        }
        else if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.ACTION_FORWARD")) {
            forward();
        }
        else if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.ACTION_STOP")) {
           // stopMedia acts only on a playing player, so the session's stop path is used while
           // playing; a paused player is reset here directly and the stop is then published the
           // same way.
           if (mediaPlayer != null) {
               if (isMediaPlayerPlaying()) {
                   controls.stop();
               }
               else { //pause
                   mediaPlayer.reset();
                   performWhenAudioStopped();
               }
           }
        }
        else if (action.equalsIgnoreCase("com.melvarex.modelemagazine.audioplayer.ACTION_SET_POSITION")) {
            // The seek result reaches onSeekComplete, which refreshes the elapsed-time text.
            int position = bundle.getInt("media_position");
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * From API 23 the speed is set on the player itself; setting playback params can start a
     * paused player, so the paused state is read first and the player paused again afterwards.
     * Older versions pass the speed to the session controls instead.
     */
    private void changeAudioSpeed(Bundle bundle, MediaControllerCompat.TransportControls controls) {
        if (mediaPlayer == null) {
            return;
        }

        final float audioSpeed = bundle.getFloat("audio_speed");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
            playbackParams.setSpeed(audioSpeed);
            boolean paused = !isMediaPlayerPlaying();
            mediaPlayer.setPlaybackParams(playbackParams);
            if (paused) {
                mediaPlayer.pause();
            }
            return;
        }

        controls.setPlaybackSpeed(audioSpeed);
    }

    /**
     * Jumps back ten seconds, clamped at 0: from 7000 ms, max(-3000, 0) gives 0.
     */
    private void rewind() {
        int position = Math.max(mediaPlayer.getCurrentPosition() - TEN_SECONDS, 0);
        mediaPlayer.seekTo(position);
    }

    /**
     * Jumps forward thirty seconds, clamped to the end, and is skipped when the duration is -1. At
     * 3590000 ms of a 3600000 ms episode, min(3620000, 3600000) seeks to the end.
     */
    private void forward() {
        if (mediaPlayer.getDuration() > -1) {
            int position = Math.min(mediaPlayer.getCurrentPosition() + THIRTY_SECONDS, mediaPlayer.getDuration());
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Any exception, whether from a player in a state that cannot report playback or from a null
     * player, counts as not playing, so callers can use this as a plain test.
     */
    public boolean isMediaPlayerPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only a playing player is stopped and reset; a paused or merely prepared one is left as it
     * is.
     */
    private void stopMedia() {
        if (mediaPlayer == null) return;
        if (isMediaPlayerPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * The position is saved only when a pause actually happens, so calling this while already
     * paused keeps the earlier saved position.
     */
    private void pauseMedia() {
        if (mediaPlayer == null) return;
        if (isMediaPlayerPlaying()) {
            mediaPlayer.pause();
            resumePosition = mediaPlayer.getCurrentPosition();
        }
    }
    /**
     * Seeks to the position saved by the last pause before starting.
     */
    private void resumeMedia() {
        if (mediaPlayer == null) return;
        if (!isMediaPlayerPlaying()) {
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
        }
    }

    /**
     * Sends the status code under "status" plus any extras; the broadcast stays within this app's
     * process.
     */
    private void publishMediaEvent(int status, Bundle bundle) {
        Intent intent = new Intent(PODCAST_SERVICE_EVENT);
        intent.putExtra("status", status);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Also runs after a playback error, since onError returns false.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        performWhenAudioStopped();
    }

    /**
     * Only logs the error type; returning false marks the error as unhandled, so the player then
     * calls onCompletion, which publishes STATUS_STOPPED.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Invoked when there has been an error during an asynchronous operation
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    /**
     * Runs once prepareAsync finishes: shows the pause-button notification, starts playback,
     * publishes STATUS_STARTED with the duration in milliseconds and starts the progress loop.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        podcastNotificationManager.showPauseNotification();

        if (mediaPlayer != null && !isMediaPlayerPlaying()) {
            mediaPlayer.start();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("media_length", mediaPlayer.getDuration());
        publishMediaEvent(STATUS_STARTED, bundle);

        handler.removeCallbacks(reportProgressTask);
        handler.post(reportProgressTask);
    }

    /**
     * Works out whole minutes by integer division: at 125000 ms of a 1800000 ms episode it passes
     * 2 and 30 to the time_elapsed string. The notification then shows a pause button while
     * playing and a play button otherwise.
     */
    private void sendTimeElapsedNotification() {
        int elapsedMinutes = mediaPlayer.getCurrentPosition() / ONE_MINUTE;
        int totalMinutes = mediaPlayer.getDuration() / ONE_MINUTE;
        String time = getString(R.string.time_elapsed, elapsedMinutes, totalMinutes);
        podcastNotificationManager.setDescription(time);
        if (isMediaPlayerPlaying()) {
            podcastNotificationManager.showPauseNotification();
        } else {
            podcastNotificationManager.showPlayNotification();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendTimeElapsedNotification();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Gains restore full volume and resume only audio paused by a transient loss; a permanent loss
     * stops playback and publishes the stop; a transient loss pauses quietly, without the
     * notification change or event that pausePlayer sends; a loss that allows ducking drops the
     * volume to 0.1.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when the audio focus of the system is updated.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (mediaPlayer == null) return;
                if (audioPauseTransient) {
                    resumePlayer();
                    audioPauseTransient = false;
                }
                float maxVolume = 1.0f;
                mediaPlayer.setVolume(maxVolume, maxVolume);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stopMedia();
                performWhenAudioStopped();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && isMediaPlayerPlaying()) {
                    pauseMedia();
                    audioPauseTransient = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null) {
                    float minVolume = 0.1f;
                    mediaPlayer.setVolume(minVolume, minVolume);
                }
                break;
        }
    }

    /**
     * Player release and focus removal run only if a player was ever created; the noisy receiver
     * is always unregistered, matching its registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
            removeAudioFocus();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        unregisterReceiver(becomingNoisyReceiver);
    }

    private void registerBecomingNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    /**
     * Pauses when a call rings or goes off-hook; nothing resumes playback when the call ends.
     * Without READ_PHONE_STATE no listener is set, and onDestroy then skips removing it.
     */
    private void setUpCallStateListener() {

        if (phoneStateListener != null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null && isMediaPlayerPlaying()) {
                           pausePlayer();
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


}
