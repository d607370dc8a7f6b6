/*
 * Turns Firebase Cloud Messaging data messages into big-picture notifications. For each message it
 * first makes sure the "Notification" channel exists, which also sets the notificationManager
 * field. It shows a toast if that channel is blocked, and drops any message whose environment is
 * not release. It then loads the bigImage bitmap with Glide, and only when the bitmap arrives does
 * it build and post the notification. A tap on the notification opens Splash when the link equals
 * the app's package name. Any other link instead sends a broadcast to NotificationActions carrying
 * the link, title and id.
 */
package com.miviren.live.football.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.miviren.live.football.R;
import com.miviren.live.football.activities.Splash;

import java.util.Map;

public class CloudMessaging extends FirebaseMessagingService {

    /**
     * This is set by createNotificationChannel and read later in the Glide callback, so that
     * method must run before the notification is posted.
     */
    private NotificationManager notificationManager;

    /**
     * On API 26 and up this registers the channel with maximum importance, lights, badge and
     * vibration. Registering the same id again leaves settings the user changed untouched. Below
     * 26 it only fetches the manager.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MAX;

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            NotificationChannel notificationChannel = new NotificationChannel("Notification",
                    "Notification",
                    importance);

            // The bubbles setting exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) notificationChannel.setAllowBubbles(true);

            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.BLUE);
            // With private visibility, a locked screen shows that a notification exists but hides
            // its content.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);

        } else notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * On API 26 and up the check is made per channel. A missing channel or a null manager gives
     * importance 0, which equals IMPORTANCE_NONE, so both count as disabled. Older versions use
     * the app-wide switch instead.
     */
    private boolean isNotificationEnabled() {
        boolean notificationStatus;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = null;
            if (notificationManager != null) {
                notificationChannel = notificationManager.getNotificationChannel("Notification");
            }

            int importance = notificationChannel != null ? notificationChannel.getImportance() : 0;

            notificationStatus = importance != NotificationManager.IMPORTANCE_NONE;
        } else notificationStatus = NotificationManagerCompat.from(this).areNotificationsEnabled();

        return notificationStatus;
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        createNotificationChannel();

        // The toast is only a warning. Processing goes on and the notification is still built.
        if (!isNotificationEnabled()) {
            // The toast is posted to the main looper because onMessageReceived runs on a
            // background thread, and a toast needs a looper.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(this,
                            "Please turn on the notification in the app settings.",
                            Toast.LENGTH_SHORT).show()
            );
        }
        Map<String, String> data = remoteMessage.getData();
        // A missing environment key, or any value other than release in any letter case, stops
        // here. For example, RELEASE passes and debug returns; equalsIgnoreCase(null) is false.
        if (!"release".equalsIgnoreCase(data.get("environment"))) {
            return;
        }

        // Nothing is posted until the bitmap loads. submit runs the load asynchronously, and if
        // the load fails, onLoadFailed posts no notification.
        GlideHelper.getGlideRequestManager(this)
                .asBitmap().load(data.get("bigImage"))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        PendingIntent pendingIntent;
                        // Casting milliseconds to int keeps only the low 32 bits, so the id can be
                        // negative. The same value is also the PendingIntent request code, so each
                        // notification gets its own intent.
                        int notificationId = (int) System.currentTimeMillis();
                        // A null link goes to the else branch, because equals(null) is false.
                        if (getPackageName().equals(data.get("link"))) {
                            Intent intent = new Intent(CloudMessaging.this, Splash.class);
                            intent.
                                    setClass(CloudMessaging.this, Splash.class).
                                    setAction(Intent.ACTION_MAIN).
                                    addCategory(Intent.CATEGORY_LAUNCHER).
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // FLAG_ONE_SHOT lets this intent fire only once.
                            pendingIntent = PendingIntent.getActivity(CloudMessaging.this,
                                    notificationId,
                                    intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                        } else {
                            Intent intent = new Intent(getResources().getString(R.string.notif_broadcast));
                            intent.setClass(CloudMessaging.this, NotificationActions.class)
                                    .putExtra("link", data.get("link"))
                                    .putExtra("title", data.get("title"))
                                    .putExtra("id", notificationId);

                            // FLAG_CANCEL_CURRENT drops any earlier intent with the same request
                            // code, so the receiver always sees these extras.
                            pendingIntent = PendingIntent.getBroadcast(CloudMessaging.this, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        }

                        // This channel id must match the one registered in
                        // createNotificationChannel, or the notification will not show on API 26
                        // and up.
                        NotificationCompat.Builder notification = new NotificationCompat.Builder(CloudMessaging.this, "Notification");
                        notification.setSmallIcon(R.drawable.ic_rss_feed);
                        notification.setContentTitle(data.get("title"));
                        notification.setContentText(data.get("description"));
                        notification.setLargeIcon(resource);
                        notification.setAutoCancel(true);
                        notification.setContentIntent(pendingIntent);
                        notification.setPriority(NotificationCompat.PRIORITY_MAX);
                        notification.setLights(Color.BLUE, 1000, 1000);
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                        style.bigPicture(resource);
                        style.setBigContentTitle(data.get("title"));
                        style.setSummaryText(data.get("description"));
                        // Passing null clears the large icon in the expanded view, so the bitmap
                        // appears there only as the big picture.
                        style.bigLargeIcon(null);

                        notification.setStyle(style);
                        Notification built = notification.build();
                        notificationManager.notify(notificationId, built);
                        // Returning false lets Glide go on to deliver the resource to its target
                        // as usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                }).submit();
    }

    @Override
    public void onNewToken(String token) {
        // The new token is neither stored nor sent anywhere.
        super.onNewToken(token);
    }
}
