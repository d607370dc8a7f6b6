/*
 * Checks the push-notification path. Each test hands a RemoteMessage built by message straight to
 * a CloudMessaging service created through Robolectric, then inspects the NotificationManager's
 * shadow. Only "release" messages are expected to post, and a message whose image cannot be
 * fetched is expected to post nothing. The link decides whether a tap opens Splash directly or
 * goes through the NotificationActions broadcast. The image is fetched off the main thread, so
 * tests wait with Host.waitFor or sleep and then drain the main looper.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.miviren.live.football.activities.Splash;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.LocalServer;
import com.miviren.live.football.utils.CloudMessaging;
import com.miviren.live.football.utils.NotificationActions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

/** Push notifications (CloudMessaging, NotificationActions). */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /**
     * Instance fields are rebuilt for each test, so every test sees a fresh application and
     * notification shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private LocalServer server;
    private CloudMessaging service;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new LocalServer();
        // create() runs only onCreate; messages are then delivered by calling onMessageReceived
        // directly.
        service = Robolectric.buildService(CloudMessaging.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void releaseMessagePostsBigPictureNotificationThatOpensSplash() throws Exception {
        // Here the link equals the package name, and the tap is expected to be an activity intent
        // that launches Splash as the launcher would.
        service.onMessageReceived(message("1", "release", server.put("/goal.png", PNG), app.getPackageName(), "Goal!"));
        Host.waitFor(() -> notifications.size() == 1);

        // The channel "Notification" must exist afterwards, created by the service when it posts.
        assertNotNull(manager.getNotificationChannel("Notification"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Notification", notification.getChannelId());
        assertEquals("Goal!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1-0 in the 90th minute", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // EXTRA_PICTURE is set only if the fetched image was attached in big-picture style.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void linkMessageTapOpensTheLinkAndClearsTheNotification() throws Exception {
        // An outside link makes the tap a broadcast to NotificationActions that carries the title.
        service.onMessageReceived(message("2", "release", server.put("/goal.png", PNG), "https://news.test/match", "Goal!"));
        Host.waitFor(() -> notifications.size() == 1);

        PendingIntent tap = notifications.getAllNotifications().get(0).contentIntent;
        Intent broadcast = shadowOf(tap).getSavedIntent();
        assertTrue(shadowOf(tap).isBroadcastIntent());
        assertEquals(NotificationActions.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("Goal!", broadcast.getStringExtra("title"));

        // Sending the PendingIntent delivers the broadcast, and idling the main looper runs the
        // receiver, which must open the link with ACTION_VIEW and remove the notification.
        tap.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://news.test/match"), view.getData());
        assertEquals(0, notifications.size());
    }

    @Test
    public void nonReleaseMessagePostsNothing() throws Exception {
        service.onMessageReceived(message("3", "debug", server.put("/goal.png", PNG), app.getPackageName(), "Goal!"));
        // Idling, sleeping a real second for the image fetch and idling again gives a post that
        // was going to happen time to land.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications.size());
    }

    @Test
    public void turnedOffChannelShowsTheToast() throws Exception {
        // A channel with the same id and IMPORTANCE_NONE counts as turned off. The test expects
        // the toast even though the message is "debug".
        manager.createNotificationChannel(new NotificationChannel("Notification", "Notification", NotificationManager.IMPORTANCE_NONE));
        // url() without put: the image is never served.
        service.onMessageReceived(message("6", "debug", server.url("/goal.png"), app.getPackageName(), "Goal!"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please turn on the notification in the app settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedImagePostsNothing() throws Exception {
        // Message 4's image was never put on the server, so its fetch is expected to fail.
        service.onMessageReceived(message("4", "release", server.url("/missing.png"), app.getPackageName(), "Goal!"));
        Thread.sleep(500);
        // A later message with an image: once it is posted, the earlier missing image has long failed.
        service.onMessageReceived(message("5", "release", server.put("/goal.png", PNG), app.getPackageName(), "Full time"));
        Host.waitFor(() -> notifications.size() > 0);
        // A further half-second and another idle let any late post from message 4 show up before
        // exactly one notification, titled "Full time", is required.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, notifications.size());
        assertEquals("Full time", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    private static RemoteMessage message(String id, String environment, String image, String link, String title) {
        // Every message shares the description "1-0 in the 90th minute", which the first test
        // reads back as the notification text.
        return new RemoteMessage.Builder("announcement@fcm.googleapis.com").setMessageId(id)
                .addData("environment", environment).addData("bigImage", image)
                .addData("title", title).addData("description", "1-0 in the 90th minute").addData("link", link)
                .build();
    }
}
