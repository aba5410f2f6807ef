/*
 * Robolectric tests for PodcastPlayerService, driven through the binder's executeCommand and
 * observed from outside. setUp registers media for three URLs, records every MediaPlayer created,
 * and collects each status the service broadcasts locally. The HostShadows listed in @Config route
 * session commands and metadata as a device would. Each test binds a fresh service, plays an
 * episode with playNew and issues commands with command. It advances the paused main looper with
 * idle, so that prepared players start, progress ticks fire and queued broadcasts arrive.
 * Assertions read the newest player, the status list, the posted notification and the session
 * metadata.
 */
package com.melvarex.modelemagazine;

import static android.os.Looper.getMainLooper;
import static com.melvarex.modelemagazine.PodcastPlayerService.STATUS_IN_PROGRESS;
import static com.melvarex.modelemagazine.PodcastPlayerService.STATUS_PAUSED;
import static com.melvarex.modelemagazine.PodcastPlayerService.STATUS_RESUMED;
import static com.melvarex.modelemagazine.PodcastPlayerService.STATUS_STARTED;
import static com.melvarex.modelemagazine.PodcastPlayerService.STATUS_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * These shadows replace Robolectric's own for the session, the controller, the transport controls
 * and the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.Session.class, HostShadows.Controller.class, HostShadows.Transport.class,
        HostShadows.Player.class})
public class PodcastPlayerServiceTest {

    // No network is used: ShadowMediaPlayer answers these URLs from what setUp registers.
    private static final String AUDIO = "https://podcasts.test/one.mp3";
    private static final String UNKNOWN_LENGTH_AUDIO = "https://podcasts.test/live.mp3";
    private static final String UNREACHABLE_AUDIO = "https://podcasts.test/gone.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<PodcastPlayerService> controller;
    private PodcastPlayerService service;

    @Before
    public void setUp() {
        // The episode is 120 000 ms long with a 100 ms preparation delay. That length is the "2
        // min" in the notification and the limit for seeking forward.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new MediaInfo(120_000, 100));
        // A duration of -1 makes the length unknown.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UNKNOWN_LENGTH_AUDIO), new MediaInfo(-1, 100));
        // Setting this URL as the data source throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(UNREACHABLE_AUDIO), new IOException("unreachable"));
        // Records every player the service creates, in creation order. player() returns the
        // newest, so it follows each new episode.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Receives only the service's status broadcasts. Queued local broadcasts and other posted
        // work run when the main looper runs, which is why command idles afterwards.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(PodcastPlayerService.PODCAST_SERVICE_EVENT));
    }

    // create runs only onCreate, and the binder hands back the instance directly. A second call
    // builds a new service, which the phone-permission test needs.
    private void bind() {
        controller = Robolectric.buildService(PodcastPlayerService.class).create();
        service = ((PodcastPlayerService.LocalBinder) controller.get().onBind(new Intent())).getService();
    }

    // Sends the action with the service's prefix under PODCAST_ACTION, then idle(0) runs whatever
    // the command posted.
    private void command(String action, Bundle bundle) {
        bundle.putString(PodcastPlayerService.PODCAST_ACTION, "com.melvarex.modelemagazine.audioplayer." + action);
        service.executeCommand(bundle);
        idle(0);
    }

    private void command(String action) {
        command(action, new Bundle());
    }

    private void commandWith(String action, String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        command(action, bundle);
    }

    private void playNew(String url, String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("audio_url", url);
        bundle.putString("title", "Spring collections");
        bundle.putString("sub_title", "Season 2");
        bundle.putString("image_url", imageUrl);
        command("PLAY_NEW_AUDIO", bundle);
        // The extra 100 ms covers AUDIO's preparation delay, so the new player has been prepared
        // and started by the time this returns.
        idle(100);
    }

    private void idle(long millis) {
        // Advances the looper clock by millis and runs every task due by then; 0 runs only what is
        // already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Integer> statuses() {
        // Gives one entry per broadcast, and a broadcast without a status reads as 0.
        return events.stream().map(intent -> intent.getIntExtra("status", 0)).collect(Collectors.toList());
    }

    private int lastStatus() {
        return statuses().get(events.size() - 1);
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private Notification notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Returns the first posted notification, or null when none is posted, as after a stop.
        return all.isEmpty() ? null : all.get(0);
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // Returns the listener of the service's last focus request. Tests call it directly to
        // simulate focus changes.
        return shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    }

    @Test
    public void playNewAudioStartsOnePlayerAndReleasesTheOldOne() throws Exception {
        HttpServer server = ArtworkServer.start();
        bind();
        playNew(AUDIO, ArtworkServer.url(server, "/art.png"));

        // Expects exactly one STARTED status, and the first broadcast carries the 120 000 ms
        // length.
        assertEquals(1, statuses().stream().filter(status -> status == STATUS_STARTED).count());
        assertEquals(120_000, events.get(0).getIntExtra("media_length", 0));
        // Even on the first episode, the first player created is already released while the newest
        // one plays.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertTrue(player().isPlaying());
        Notification notification = notification();
        assertEquals("Spring collections", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Season 2", notification.extras.getString(Notification.EXTRA_TEXT));
        // The sub-text gives position and length in minutes: 0 ms of 120 000 ms shows as "0 of 2
        // min".
        assertEquals("0 of 2 min", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Pause", notification.actions[0].title);
        // The sub_title becomes the session's album, which the notification shows as its text.
        assertEquals("Season 2", HostShadows.Session.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        // The artwork arrives later from Glide on its own thread, so the test polls the session
        // metadata for it.
        ArtworkServer.waitFor(() -> HostShadows.Session.metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null);
        assertNotNull(HostShadows.Session.metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        server.stop(0);

        MediaPlayer first = player();
        playNew(AUDIO, null);
        // Starting a second episode releases the player of the first one.
        assertEquals(State.END, shadowOf(first).getState());
        assertTrue(player().isPlaying());
        assertEquals(2, statuses().stream().filter(status -> status == STATUS_STARTED).count());
    }

    @Test
    public void anAudioUrlThatFailsToOpenIsReportedAndTheNextEpisodeStillPlays() {
        bind();
        playNew(UNREACHABLE_AUDIO, null);
        // The open failure reaches AnalyticsManager, whose log tag shows it, and no STARTED status
        // is sent.
        assertFalse(ShadowLog.getLogsForTag("AnalyticsManager").isEmpty());
        assertFalse(statuses().contains(STATUS_STARTED));
        // The failed open leaves the service able to play the next episode.
        playNew(AUDIO, null);
        assertTrue(player().isPlaying());
    }

    @Test
    public void progressArrivesEverySecondOnlyWhilePlaying() {
        bind();
        playNew(AUDIO, null);
        // Events are cleared so only the ticks after the start count. 3000 ms gives three progress
        // broadcasts, one per second, and the third is at position 3000.
        events.clear();
        idle(3000);
        assertEquals(List.of(STATUS_IN_PROGRESS, STATUS_IN_PROGRESS, STATUS_IN_PROGRESS), statuses());
        assertEquals(3000, events.get(2).getIntExtra("media_position", 0));

        // Once paused, the same 3000 ms produces no broadcast at all.
        command("ACTION_PAUSE");
        events.clear();
        idle(3000);
        assertTrue(statuses().isEmpty());
    }

    @Test
    public void pauseAndPlayGoThroughTheSessionAndTheNotificationButton() throws Exception {
        bind();
        playNew(AUDIO, null);
        // Five seconds of playback move the position away from 0, so an unchanged position after
        // resuming means something.
        idle(5000);
        command("ACTION_PAUSE");
        assertEquals(STATUS_PAUSED, lastStatus());
        assertFalse(player().isPlaying());
        int position = player().getCurrentPosition();
        assertEquals("Play", notification().actions[0].title);

        // Time spent paused must not move the position: resuming continues from where the pause
        // stopped.
        idle(2000);
        command("ACTION_PLAY");
        assertEquals(STATUS_RESUMED, lastStatus());
        assertTrue(player().isPlaying());
        assertEquals(position, player().getCurrentPosition());
        idle(1000);
        // Progress ticks start again within a second of RESUMED.
        assertEquals(STATUS_IN_PROGRESS, lastStatus());

        // The button's broadcast reaches PodcastNotificationManager's receiver, which pauses
        // through the session's transport controls and HostShadows.Transport. idle(0) delivers the
        // broadcast.
        notification().actions[0].actionIntent.send();
        idle(0);
        assertFalse(player().isPlaying());
        assertEquals(STATUS_PAUSED, lastStatus());
    }

    @Test
    public void rewindForwardAndSetPositionSeekWithinTheEpisode() {
        bind();
        playNew(AUDIO, null);
        command("ACTION_PAUSE");
        // Trace: set to 15 000; rewind steps back 10 s to 5 000; a second rewind stops at 0;
        // forward adds 30 s to reach 30 000; from 100 000, forward stops at the 120 000 length.
        commandWith("ACTION_SET_POSITION", "media_position", 15_000);
        assertEquals(15_000, player().getCurrentPosition());
        command("ACTION_REWIND");
        assertEquals(5_000, player().getCurrentPosition());
        command("ACTION_REWIND");
        assertEquals(0, player().getCurrentPosition());
        command("ACTION_FORWARD");
        assertEquals(30_000, player().getCurrentPosition());
        commandWith("ACTION_SET_POSITION", "media_position", 100_000);
        command("ACTION_FORWARD");
        assertEquals(120_000, player().getCurrentPosition());

        // With an unknown length, forward leaves the position unchanged.
        playNew(UNKNOWN_LENGTH_AUDIO, null);
        command("ACTION_PAUSE");
        int position = player().getCurrentPosition();
        command("ACTION_FORWARD");
        assertEquals(position, player().getCurrentPosition());
    }

    @Test
    public void setSpeedAppliesTheSpeedAndKeepsAPausedPlayerPaused() {
        bind();
        playNew(AUDIO, null);
        command("ACTION_PAUSE");
        Bundle bundle = new Bundle();
        bundle.putFloat("audio_speed", 1.5f);
        // HostShadows.Player starts a paused player on any non-zero speed, as a device does. The
        // player staying paused therefore shows that the service keeps the pause.
        command("ACTION_SET_SPEED", bundle);
        assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0f);
        assertFalse(player().isPlaying());
    }

    @Test
    public void stopCompletionAndErrorEndInStoppedWithoutNotification() {
        bind();
        // Covers four ways an episode ends: stop while playing, stop while paused, playing past
        // the 120 s end, and a player error. Each starts from a fresh episode and must end with
        // STOPPED, no player playing and no notification.
        List<Runnable> stops = List.of(
                () -> command("ACTION_STOP"),
                () -> {
                    command("ACTION_PAUSE");
                    command("ACTION_STOP");
                },
                () -> idle(121_000),
                () -> shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0));
        for (Runnable stop : stops) {
            playNew(AUDIO, null);
            assertNotNull(notification());
            stop.run();
            idle(0);
            assertEquals(STATUS_STOPPED, lastStatus());
            assertFalse(player().isPlaying());
            assertNull(notification());
        }
    }

    @Test
    public void noisyAudioAndACallPauseOnlyWithThePhonePermission() {
        bind();
        playNew(AUDIO, null);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Without READ_PHONE_STATE a ringing call has no effect, while the audio-becoming-noisy
        // broadcast still pauses.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(player().isPlaying());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(player().isPlaying());
        assertEquals(STATUS_PAUSED, lastStatus());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted before this fresh service is created, so its call listener is
        // in place and a ringing call pauses.
        bind();
        playNew(AUDIO, null);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertFalse(player().isPlaying());
        assertEquals(STATUS_PAUSED, lastStatus());
    }

    @Test
    public void audioFocusChangesPauseDuckAndStop() {
        bind();
        playNew(AUDIO, null);
        idle(5000);
        int position = player().getCurrentPosition();
        // A transient loss pauses, and regaining focus resumes at the same position.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertTrue(player().isPlaying());
        assertEquals(position, player().getCurrentPosition());

        // Ducking lowers the volume to 0.1, and regaining focus restores it to 1 without stopping
        // playback.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0f);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
        assertTrue(player().isPlaying());

        // A permanent loss stops the episode.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(0);
        assertFalse(player().isPlaying());
        assertEquals(STATUS_STOPPED, lastStatus());

        playNew(AUDIO, null);
        // When the next focus request is refused, a command that asks for focus leaves the player
        // not playing.
        shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        command("ACTION_REWIND");
        assertFalse(player().isPlaying());
    }

    @Test
    public void destroyReleasesThePlayerFocusAndListeners() {
        // Granted so that the call listener is registered, which lets the test check its removal
        // as LISTEN_NONE.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        bind();
        playNew(AUDIO, null);
        controller.destroy();
        assertEquals(State.END, shadowOf(player()).getState());
        // The service itself is the focus listener that gets abandoned.
        assertSame(service, shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(app.getSystemService(TelephonyManager.class)).getEventFlags());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
    }

    @Test
    public void aFirstCommandWithoutAudioUrlBuildsTheSessionButNoPlayer() {
        bind();
        // Without audio_url, the command still builds the session from the bundle's title but
        // creates no player, and the pause is reported.
        Bundle bundle = new Bundle();
        bundle.putString("title", "Spring collections");
        command("ACTION_PAUSE", bundle);
        assertTrue(players.isEmpty());
        assertEquals("Spring collections", HostShadows.Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(STATUS_PAUSED, lastStatus());
    }
}
