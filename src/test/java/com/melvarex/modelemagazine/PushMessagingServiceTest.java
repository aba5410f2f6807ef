/*
 * Robolectric tests for PushMessagingService that call onNewToken and onMessageReceived directly
 * and read the posted notifications from the shadow NotificationManager. Messages are built from
 * string bundles. With gcm.n.e set, the gcm.n.* keys form a notification payload; without it, the
 * message is data-only. Image messages load over ArtworkServer, so those tests wait for Glide's
 * asynchronous result before checking.
 */
package com.melvarex.modelemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets its own created service.
     */
    private final PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();

    public static class TokenSubscriber {
        String token;

        @Subscribe
        public void onTokenRefreshed(PushTokenRefreshedEvent event) {
            token = event.getToken();
        }
    }

    /**
     * Arguments alternate key and value and become string extras of the RemoteMessage's bundle.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void newTokenIsPostedToEventBusSubscribers() {
        TokenSubscriber subscriber = new TokenSubscriber();
        EventBus.getDefault().register(subscriber);
        // The default EventBus thread mode delivers on the posting thread, so the token is set
        // before onNewToken returns and unregistering right after loses nothing.
        service.onNewToken("token-1");
        EventBus.getDefault().unregister(subscriber);
        assertEquals("token-1", subscriber.token);
    }

    @Test
    public void messageWithoutImageShowsABigTextNotificationOnItsChannel() {
        // A notification payload with a title and a body but no image.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "New issue", "gcm.n.body", "The spring edition is out"));

        Notification notification = notifications().get(0);
        String channelId = app.getString(R.string.firebase_notification_channel_id);
        assertEquals(channelId, notification.getChannelId());
        // The notification uses the app's configured channel, and that channel has been created.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channelId));
        assertEquals("New issue", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The spring edition is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The body shows both as the text and as the expanded big text.
        assertEquals("The spring edition is out", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A large icon and the primary colour are set even without an image, and auto-cancel
        // removes the notification on tap.
        assertNotNull(notification.getLargeIcon());
        assertEquals(app.getColor(R.color.colorPrimary), notification.color);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A message without these data keys adds neither extra to the tap intent.
        assertFalse(tap.hasExtra("intent_category"));
        assertFalse(tap.hasExtra("action"));
    }

    @Test
    public void messageWithImageShowsTheLoadedPictureAndAFailedLoadIsReportedAndStillShown() throws Exception {
        HttpServer server = ArtworkServer.start();
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Cover", "gcm.n.image", ArtworkServer.url(server, "/art.png")));
        // Glide loads the picture on its own threads, so the notification appears later.
        ArtworkServer.waitFor(() -> !notifications().isEmpty());
        assertEquals(Notification.BigPictureStyle.class.getName(), notifications().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notifications().get(0).getLargeIcon());

        // Cleared so that the next wait sees only the notification for the failing message.
        app.getSystemService(NotificationManager.class).cancelAll();
        // This path answers 404, so the load fails. The failure is logged under AnalyticsManager's
        // tag, and the notification still posts with its title.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Cover", "gcm.n.image", ArtworkServer.url(server, "/missing.png")));
        ArtworkServer.waitFor(() -> !notifications().isEmpty());
        server.stop(0);
        assertFalse(ShadowLog.getLogsForTag("AnalyticsManager").isEmpty());
        assertEquals("Cover", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void dataOnlyMessageWithActionOpensMainActivityWithTheAction() {
        service.onMessageReceived(message("action", "open_issue"));

        Notification notification = notifications().get(0);
        // Without a notification payload, the title and text are empty strings.
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The data key action is copied to the tap intent together with a fixed intent_category.
        assertEquals("com.melvarex.modelemagazine.category.ACTION", tap.getStringExtra("intent_category"));
        assertEquals("open_issue", tap.getStringExtra("action"));
        // MainActivity starts from that intent and does not finish itself.
        assertFalse(Robolectric.buildActivity(MainActivity.class, tap).setup().get().isFinishing());
    }
}
