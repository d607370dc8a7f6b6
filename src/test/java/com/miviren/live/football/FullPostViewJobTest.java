/*
 * Robolectric tests for FullPostViewActivity, run against the Firebase services that Host starts,
 * with thumbnail and avatar images served by a LocalServer. Each test seeds data through signUp,
 * upload and createPost. It then opens the screen with the extras that open() builds, clicks views
 * and menu entries, and checks views, Firestore documents, toasts, saved files and notifications.
 * For downloads, the test takes the service intent the screen started and runs DownloadTask
 * itself. Statuses carried by UpdateMainActivityView events on the default EventBus are collected
 * in statuses, so a test can wait for 1 (success) or 2 (failure).
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.miviren.live.football.activities.FullPostViewActivity;
import com.miviren.live.football.models.UpdateMainActivityView;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.LocalServer;
import com.miviren.live.football.utils.DownloadTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The full post view, image download (DownloadTask) and share. */
@RunWith(RobolectricTestRunner.class)
public class FullPostViewJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by onEvent. JUnit makes a new instance for each test, so the list starts empty
     * in every test.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private LocalServer server;
    /**
     * The banner bytes serve as the uploaded post image, the thumbnail and the avatar, and as the
     * expected content of a downloaded file.
     */
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        // Started before any helper below calls a Firebase getInstance method.
        Host.start();
        server = new LocalServer();
        png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_banner.png"));
        // Registration is what makes onEvent receive UpdateMainActivityView events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Subscribe
    public void onEvent(UpdateMainActivityView event) {
        // Only the status is kept. The download tests read it as 1 after a successful save and 2
        // after a failed one.
        statuses.add(event.status);
    }

    @Test
    public void showsPostAndLikesAndUnlikesIt() throws Exception {
        // Sign-up leaves this user signed in. Its uid names the like document that the like button
        // writes and deletes.
        String uid = signUp("fan@example.com");
        String image = upload("posts/p1.png");
        // The URL in the description is why descriptionTxt is expected to carry exactly one link.
        createPost("p1", "owner1", image, "Goal! https://example.com/match");
        // One like from another user and one comment make the counters start at " 1 Like" and " 1
        // Komentar". These writes are not awaited, so the wait below covers them.
        FirebaseFirestore.getInstance().document("posts/p1/likes/other").set(map("time", 1L));
        FirebaseFirestore.getInstance().document("posts/p1/comments/c1").set(map("comment", "wow"));

        FullPostViewActivity activity = open("p1", "owner1", image).get();
        PhotoView photo = activity.findViewById(R.id.fullImage);
        // Three things load asynchronously here: both counters and the decoded image. The test
        // goes on only once all of them are in place.
        Host.waitFor(() -> text(activity, R.id.likeCounter).equals(" 1 Like")
                && text(activity, R.id.commentCounter).equals(" 1 Komentar")
                && photo.getDrawable() instanceof BitmapDrawable);
        assertEquals("Ann Lee", text(activity, R.id.userName));
        // timePosted shows the string passed as an extra by open(), not a value computed from the
        // post's stored time.
        assertEquals("2 hours ago", text(activity, R.id.timePosted));
        assertEquals(1, ((TextView) activity.findViewById(R.id.descriptionTxt)).getUrls().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.summaryLinear).getVisibility());

        View overlay = activity.findViewById(R.id.immersiveView);
        // Each tap on the photo toggles the overlay: the first tap hides it and the second shows
        // it again.
        photo.performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        photo.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        TextView likeText = activity.findViewById(R.id.likeTxt);
        int accent = ContextCompat.getColor(app, R.color.colorAccent);
        // The first tap likes the post. It writes likes/<uid>, the counter goes from 1 to the
        // plural " 2 Likes", and the like text turns the accent color.
        activity.findViewById(R.id.likeFrame).performClick();
        Host.waitFor(() -> text(activity, R.id.likeCounter).equals(" 2 Likes"));
        assertTrue(doc("posts/p1/likes/" + uid).exists());
        assertEquals(accent, likeText.getCurrentTextColor());

        // A second tap removes the like. The counter returns to " 1 Like" and the text turns white
        // again.
        activity.findViewById(R.id.likeFrame).performClick();
        Host.waitFor(() -> text(activity, R.id.likeCounter).equals(" 1 Like"));
        assertFalse(doc("posts/p1/likes/" + uid).exists());
        assertEquals(Color.WHITE, likeText.getCurrentTextColor());
    }

    @Test
    public void ownerMenuDeletesPostAndCloses() throws Exception {
        String uid = signUp("owner@example.com");
        String image = upload("posts/p1.png");
        // The post's owner is the signed-in user, which is what unlocks the edit and delete
        // entries.
        createPost("p1", uid, image, "Mine");

        FullPostViewActivity activity = open("p1", uid, image).get();
        // The owner sees three entries, in this order.
        assertEquals(Arrays.asList("Edit post", "Delete post", "Download image"), openMenu(activity));
        clickMenuItem("Delete post");
        // Deleting finishes the activity. The document check comes after that.
        Host.waitFor(activity::isFinishing);
        assertFalse(doc("posts/p1").exists());
    }

    @Test
    public void signedOutVisitorGetsOnlyDownloadAndCannotLike() throws Exception {
        // No signUp here, so the visitor is signed out.
        String image = upload("posts/p1.png");
        createPost("p1", "owner1", image, "Theirs");

        FullPostViewActivity activity = open("p1", "owner1", image).get();
        assertEquals(Arrays.asList("Download image"), openMenu(activity));
        // Closes the menu dialog that openMenu left open before the like button is tapped.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.likeFrame).performClick();
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        // A like by a signed-out visitor writes nothing, and zero uses the singular " 0 Like".
        Host.waitFor(() -> text(activity, R.id.likeCounter).equals(" 0 Like"));
    }

    @Test
    public void downloadAfterPermissionSavesFileAndNotifies() throws Exception {
        signUp("fan@example.com");
        String image = upload("posts/p1.png");
        createPost("p1", "owner1", image, "Theirs");
        FullPostViewActivity activity = open("p1", "owner1", image).get();

        // The first attempt, without storage permission, only asks for WRITE_EXTERNAL_STORAGE and
        // starts no service.
        openMenu(activity);
        clickMenuItem("Download image");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        // With the permission granted, the same menu entry now starts DownloadTask.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMenu(activity);
        clickMenuItem("Download image");
        runDownloadService();
        // Status 1 is posted on success.
        Host.waitFor(() -> statuses.contains(1));

        // The saved copy goes to the app's external Downloads directory. It must be the only file
        // there and must equal the uploaded bytes.
        File[] saved = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(Arrays.equals(png, Files.readAllBytes(saved[0].toPath())));
        Notification done = notification("Download success!");
        Intent view = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // A FileProvider must be created in Robolectric before its content URI can be opened. Its
        // provider info is looked up from the URI's authority.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider(view.getData().getAuthority(), PackageManager.GET_META_DATA));
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertTrue(Arrays.equals(png, readAll(in)));
        }
    }

    @Test
    public void failedDownloadReportsTwo() throws Exception {
        signUp("fan@example.com");
        String image = upload("posts/p1.png");
        // The download URL was already obtained, so the post still points at the image while
        // fetching it fails.
        new File(Uri.parse(image).getPath()).delete(); // the object is gone from Storage
        createPost("p1", "owner1", image, "Theirs");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FullPostViewActivity activity = open("p1", "owner1", image).get();

        openMenu(activity);
        clickMenuItem("Download image");
        runDownloadService();
        Host.waitFor(() -> statuses.contains(2));
        notification("Download Failed!");
        // Exactly one event arrives, the failure status, with no success before it.
        assertEquals(Arrays.asList(2), statuses);
    }

    // --- helpers ---

    /** Taps the "more" button and returns the titles of the context menu it shows. */
    private static List<String> openMenu(FullPostViewActivity activity) {
        // Clicking btnMore and then idling the main looper lets the dialog be shown before it is
        // read.
        activity.findViewById(R.id.btnMore).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem, so the titles come from the menu the screen built.
            titles.add(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    private static void clickMenuItem(String title) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item with a matching title is clicked, since the loop does not stop at the
            // first match. A null view is passed because only the position matters to the dialog's
            // listener.
            if (title.contentEquals(((MenuItem) adapter.getItem(i)).getTitle())) {
                menu.getListView().performItemClick(null, i, i);
            }
        }
        // Idling runs the work the click posted, such as a permission request or a service start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the service the screen started, as the system would. */
    private void runDownloadService() {
        // getNextStartedService removes the intent from the queue. A second call sees only
        // services started after this one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadTask.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as the first start would.
        Robolectric.buildService(DownloadTask.class, started).create().startCommand(0, 1);
    }

    private Notification notification(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches by the notification's EXTRA_TEXT. If none matches, the AssertionError below
        // fails the test.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + text);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1, copying only the n bytes filled on each pass.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private String signUp(String email) throws Exception {
        // The task is awaited but its result is not checked. If sign-up fails, getCurrentUser
        // returns null and getUid throws.
        Task<?> task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        Host.waitFor(task::isComplete);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private String upload(String path) throws Exception {
        // The bytes are uploaded first and only then is the download URL requested, because the
        // URL exists only for a stored object.
        Task<?> put = FirebaseStorage.getInstance().getReference().child(path).putBytes(png);
        Host.waitFor(put::isComplete);
        Task<Uri> url = FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
        Host.waitFor(url::isComplete);
        return url.getResult().toString();
    }

    private void createPost(String id, String owner, String image, String description) throws Exception {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", owner);
        // The stored time is the current clock. The screen is given its display string separately
        // by open().
        post.put("time", System.currentTimeMillis());
        post.put("description", description);
        post.put("image", image);
        // server.put serves png at /thumb.png and returns its URL. open() later asks the server
        // for the same path.
        post.put("thumbnail", server.put("/thumb.png", png));
        Task<Void> set = FirebaseFirestore.getInstance().collection("posts").document(id).set(post);
        Host.waitFor(set::isComplete);
    }

    /** The intent a post card (PostFeedAdapter) opens the full view with. */
    private ActivityController<FullPostViewActivity> open(String id, String owner, String image) throws Exception {
        // Every extra is keyed by a string resource. The description is read back from Firestore,
        // so createPost must come first.
        Intent intent = new Intent(app, FullPostViewActivity.class)
                .putExtra(app.getString(R.string.uid), owner)
                .putExtra(app.getString(R.string.image), image)
                .putExtra(app.getString(R.string.time), "2 hours ago")
                .putExtra(app.getString(R.string.description), doc("posts/" + id).getString("description"))
                .putExtra(app.getString(R.string.thumbnail), server.url("/thumb.png"))
                .putExtra(app.getString(R.string.userImage), server.put("/avatar.png", png))
                .putExtra(app.getString(R.string.sample_name), "Ann Lee")
                .putExtra(app.getString(R.string.itemId), id);
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(FullPostViewActivity.class, intent).setup();
    }

    private static DocumentSnapshot doc(String path) throws Exception {
        // Awaits the read and returns the snapshot. Callers use exists() to see whether a document
        // is present.
        Task<DocumentSnapshot> get = FirebaseFirestore.getInstance().document(path).get();
        Host.waitFor(get::isComplete);
        return get.getResult();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
