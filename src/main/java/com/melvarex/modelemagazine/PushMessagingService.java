/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is posted on the EventBus, and
 * each incoming message becomes a system notification that opens MainActivity. The title, body and
 * optional image come from the message's notification part, and an optional action comes from its
 * data part; that action is passed to the activity as intent extras. Without an image the
 * notification is posted at once in big-text style; with one it is posted from the Glide callback
 * once loading ends.
 */
package com.melvarex.modelemagazine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // The new token is passed on only as an EventBus event; this service keeps no copy.
        EventBus.getDefault().post(new PushTokenRefreshedEvent(token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // These empty defaults stand when the message has no notification part, as with a
        // data-only message.
        String title = "";
        String text = "";
        String imageUrl = "";
        String action = "";

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            text = notification.getBody();
            Uri uri = notification.getImageUrl();
            imageUrl = (uri != null) ? uri.toString() : "";
        }

        if (remoteMessage.getData().size() > 0) {
            // A message whose data lacks an "action" key leaves action null here.
            action = remoteMessage.getData().get("action");
        }

        showNotification(title, text, imageUrl, action);
    }

    private void showNotification(String title, String text, String imageUrl, String action) {

        // Ids run from 1 to 1000 and come from the uptime in milliseconds: at 5432789 ms, 789 + 1
        // = 790. Pushes whose uptimes share the same remainder get the same id, and the later one
        // replaces the earlier.
        int notificationId = 1 + (int)(SystemClock.elapsedRealtime() % 1000);
        Intent intent = new Intent(this, MainActivity.class);

        // Extras are added only when an action exists, so MainActivity receives the category
        // marker together with the action.
        if (!Utils.isEmptyString(action)) {
            intent.putExtra("intent_category", "com.melvarex.modelemagazine.category.ACTION");
            intent.putExtra("action", action);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The id doubles as the request code so pending intents for different pushes stay
        // distinct, since differing extras alone do not tell them apart; FLAG_ONE_SHOT lets each
        // one fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.firebase_notification_channel_id);
        // From Android 8 a notification on a channel that does not exist is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannel(channelId,
                    getString(R.string.firebase_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        notificationBuilder.setTicker(title);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        // Without an image, the launcher icon becomes the large icon and the full text shows when
        // the notification is expanded.
        if (Utils.isEmptyString(imageUrl)) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            buildAndDisplayNotification(notificationId, notificationBuilder);
            return;
        }

        // With an image, the notification is shown only when loading ends. If loading fails, it is
        // shown without a picture.
        loadBitmapFromUrl(imageUrl, bitmap -> {
            notificationBuilder.setLargeIcon(bitmap);
            // bigLargeIcon(null) hides the large icon in the expanded view, where the big picture
            // already shows the image.
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
            buildAndDisplayNotification(notificationId, notificationBuilder);
        });

    }

    /**
     * Loads a square bitmap half the screen width wide, without memory or disk caching, and hands
     * it to the callback, or null on failure.
     */
    public void loadBitmapFromUrl(String url, ImageLoaderCallback callback) {
        // Half the width of the whole display in pixels: 1080 px gives a 540 x 540 request.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(url)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // The failure goes to ImageRequestListener with no target, then the
                            // callback gets null so the notification is still posted.
                            ImageRequestListener requestListener = new ImageRequestListener(PushMessagingService.this.getBaseContext());
                            requestListener.onLoadFailed(e, model, null, isFirstResource);
                            callback.onBitmapLoaded(null);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            callback.onBitmapLoaded(resource);
                            return false;
                        }
                    })
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .apply(new RequestOptions().override(width, width))
                    .submit();
    }

    /**
     * Posts the notification under the given id, replacing any one already shown with that id.
     */
    private void buildAndDisplayNotification(int notificationId, NotificationCompat.Builder notificationBuilder) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext().getApplicationContext());
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Single-method callback so loadBitmapFromUrl can take a lambda.
     */
    private interface ImageLoaderCallback {
        void onBitmapLoaded(Bitmap resource);
    }

}
