/*
 * Exercises the post and comment editor and its upload service against the Firebase Auth and
 * Firestore that Host starts. Each test opens the editor with the intent a caller would send,
 * fills in the description and, where needed, an image through the permission request and the
 * cropper, then submits. Submitting starts an UploadTask service that runUpload runs by hand. The
 * outcome is read from Firestore, from the statuses posted on EventBus and from the last
 * notification. The static helpers result, cropPicture, runUpload and shown are also used by
 * CommentsJobTest.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.activities.CreatePostActivity;
import com.miviren.live.football.fragments.PostFeedFragment;
import com.miviren.live.football.models.UpdateMainActivityView;
import com.miviren.live.football.testing.FileImageDecoder;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.utils.UploadTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Writing, editing and publishing posts and comments (CreatePostActivity, UploadTask). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class CreatePostJobTest {

    /** A hosted image, as Storage hands out: https (this one refuses at once, so nothing is fetched). */
    private static final String HOSTED = "https://127.0.0.1:1/o/picture.jpg";

    /** Receives what MainActivity would show: 0 publishing, 1 published, 2 failed. */
    public static class Statuses {
        /**
         * Statuses in arrival order; tests compare the whole list, so a missing or repeated event
         * fails them.
         */
        final List<Integer> list = new ArrayList<>();

        @Subscribe
        public void onEvent(UpdateMainActivityView event) {
            list.add(event.status);
        }
    }

    private final Statuses statuses = new Statuses();
    private final Application app = RuntimeEnvironment.getApplication();
    private FirebaseFirestore firestore;
    private String uid;

    @Before
    public void setUp() throws Exception {
        Host.start();
        firestore = FirebaseFirestore.getInstance();
        // Registered before anything is submitted, so the first status, 0, is caught.
        EventBus.getDefault().register(statuses);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("fname", "Ann");
        user.put("lname", "Lee");
        user.put("isRegularUser", true);
        // The profile gives the feed the author's full name when the post is shown.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
    }

    @Test
    public void newPostWithImageShowsInSocialFeed() throws Exception {
        // As MainActivity's menu opens it.
        CreatePostActivity activity = open(new Intent(app, CreatePostActivity.class).setAction("post").putExtra("user_id", uid));
        assertEquals("Write your new post", activity.getSupportActionBar().getTitle());

        // Adding an image asks for storage permission first, then starts the cropper.
        activity.findViewById(R.id.addImage).performClick();
        grantStorage(activity);
        File crop = cropPicture(activity);
        // The remove button becomes visible once a cropped image is attached.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.removeImage).getVisibility());
        type(activity, "Great match!");
        // Submit posts status 0 and finishes the activity at once; the upload itself runs only in
        // the service.
        activity.findViewById(R.id.submitPost).performClick();
        assertEquals(List.of(0), statuses.list);
        assertTrue(activity.isFinishing());

        // Running the service brings status 1 once the post is stored.
        ServiceController<UploadTask> service = runUpload();
        Host.waitFor(() -> statuses.list.size() == 2);
        assertEquals(List.of(0, 1), statuses.list);
        DocumentSnapshot post = result(firestore.collection("posts").get()).getDocuments().get(0);
        assertEquals(uid, post.getString("uid"));
        assertEquals("Great match!", post.getString("description"));
        assertTrue(post.get("time") instanceof Long);
        // The full image must match the cropped file's length; for the thumbnail, -1 checks only
        // that it exists.
        assertStored(post.getString("image"), crop.length());
        assertStored(post.getString("thumbnail"), -1);
        assertEquals("Publishing success!", text(lastNotification()));
        // The service must have left the foreground when done.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // A bare activity hosts the feed fragment to show the new post, its author's full name and
        // its image.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PostFeedFragment()).commitNow();
        Host.waitFor(() -> shown(host.getWindow().getDecorView(), "Great match!"));
        assertTrue(shown(host.getWindow().getDecorView(), "Ann Lee"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.feedImage).getVisibility());
    }

    @Test
    public void editOfPostChangesTextAndKeepsItsHostedImage() throws Exception {
        // Stored with HOSTED, the same URL later passed as uri, so the image is kept as it is.
        Map<String, Object> data = post("Old text", HOSTED);
        firestore.document("posts/p1").set(data);
        // As a post card's menu opens it.
        CreatePostActivity activity = open(new Intent(app, CreatePostActivity.class).setAction("update_p")
                .putExtra("desc", "Old text").putExtra("itemId", "p1").putExtra("user_id", uid).putExtra("uri", HOSTED));
        assertEquals("Update your post", activity.getSupportActionBar().getTitle());
        assertEquals("Old text", ((EditText) activity.findViewById(R.id.descriptionPost)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.removeImage).getVisibility());

        // The trailing space is trimmed: "New text" is what gets stored.
        type(activity, "New text ");
        activity.findViewById(R.id.submitPost).performClick();
        runUpload();
        Host.waitFor(() -> statuses.list.size() == 2);

        assertEquals(List.of(0, 1), statuses.list);
        data.put("description", "New text");
        // The whole document must equal the original with only description changed, so uid, time
        // and both image URLs are kept.
        assertEquals(data, result(firestore.document("posts/p1").get()).getData());
        // Still one post: an update must not add a document.
        assertEquals(1, result(firestore.collection("posts").get()).size());
    }

    @Test
    public void commentEditWithImageRemovedSavesTextOnly() throws Exception {
        Map<String, Object> data = post("Nice", HOSTED);
        data.put("thumbnail", HOSTED);
        firestore.document("posts/p1/comments/c1").set(data);
        // As a comment's menu opens it.
        CreatePostActivity activity = open(new Intent(app, CreatePostActivity.class).setAction("update_c")
                .putExtra("desc", "Nice").putExtra("commentId", "c1").putExtra("itemId", "p1").putExtra("user_id", uid).putExtra("uri", HOSTED));
        assertEquals("Update your comment", activity.getSupportActionBar().getTitle());

        // Removing the image makes its button INVISIBLE, not GONE.
        activity.findViewById(R.id.removeImage).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.removeImage).getVisibility());
        type(activity, "Nice goal");
        activity.findViewById(R.id.submitPost).performClick();
        runUpload();
        Host.waitFor(() -> statuses.list.size() == 2);

        DocumentSnapshot comment = result(firestore.document("posts/p1/comments/c1").get());
        assertEquals("Nice goal", comment.getString("description"));
        // After the removal, image and thumbnail come back null while uid is kept.
        assertNull(comment.get("image"));
        assertNull(comment.get("thumbnail"));
        assertEquals(uid, comment.getString("uid"));
    }

    @Test
    public void emptyTextIsRequiredAndPublishesNothing() throws Exception {
        CreatePostActivity activity = open(new Intent(app, CreatePostActivity.class).setAction("post").putExtra("user_id", uid));
        // Whitespace alone counts as empty: the error shows on the TextInputLayout and no service,
        // status or finish follows.
        type(activity, "   ");
        activity.findViewById(R.id.submitPost).performClick();

        assertEquals("This field is required.", ((TextInputLayout) activity.findViewById(R.id.postDescription)).getError());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(statuses.list.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedUploadReportsFailure() throws Exception {
        CreatePostActivity activity = open(new Intent(app, CreatePostActivity.class).setAction("post").putExtra("user_id", uid));
        activity.findViewById(R.id.addImage).performClick();
        grantStorage(activity);
        File crop = cropPicture(activity);
        // Deleting the cropped file before submit makes the upload fail when it needs the file.
        assertTrue(crop.delete());
        type(activity, "Lost picture");
        activity.findViewById(R.id.submitPost).performClick();
        runUpload();
        Host.waitFor(() -> statuses.list.size() == 2);

        // 0 then 2 is publishing then failed, with a failure notification, a toast starting "Error
        // : " and no post document.
        assertEquals(List.of(0, 2), statuses.list);
        assertEquals("Publishing Failed!", text(lastNotification()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error : "));
        assertTrue(result(firestore.collection("posts").get()).isEmpty());
    }

    @Test
    public void pickerAtOnceAndDeniedPermissionOffersSettings() throws Exception {
        // As the feed header's camera button opens it: the picker is asked for at once.
        CreatePostActivity activity = open(new Intent(app, CreatePostActivity.class).setAction("p_up").putExtra("user_id", uid));
        // The p_up action asks for READ_EXTERNAL_STORAGE during setup, without a tap.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Denying shows a snackbar whose action opens this app's details page in Settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Host.waitFor(() -> shown(activity.getWindow().getDecorView(), "Permission denied."));
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), opened.getData());
    }

    /** What the stand-in backend answers (its tasks complete on the main looper). */
    static <T> T result(com.google.android.gms.tasks.Task<T> task) throws InterruptedException {
        // Waits for completion, since getResult throws on an unfinished task.
        Host.waitFor(task::isComplete);
        return task.getResult();
    }

    private CreatePostActivity open(Intent intent) {
        return Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
    }

    private void grantStorage(Activity activity) {
        // Grants the last request both in the shadow's permission state and through the activity's
        // callback.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Plays the cropper: the user picks a 400x200 picture in it, and its result returns to the activity. */
    static File cropPicture(Activity activity) throws Exception {
        // The activity must have started the cropper for a result; its component names the class
        // to build.
        ShadowActivity.IntentForResult cropRequest = shadowOf(activity).getNextStartedActivityForResult();
        // The 400x200 PNG in the cache dir is what the cropper's own picker gets back.
        File picture = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Built from the requested intent so the cropper sees the same extras.
        Activity cropper = Robolectric.buildActivity(Class.forName(cropRequest.intent.getComponent().getClassName())
                .asSubclass(Activity.class), cropRequest.intent).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        // Answers the cropper's picker request with the PNG's file Uri.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent result = shadowOf(cropper).getResultIntent();
        // Hands the cropper's result code and intent back to the original request.
        shadowOf(activity).receiveResult(cropRequest.intent, shadowOf(cropper).getResultCode(), result);
        Uri cropped = result.getParcelableExtra("uri");
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(cropped.getPath());
        // The 2:1 picture comes out at 4:3 within 0.01, so the crop used that ratio.
        assertEquals(4.0 / 3, bitmap.getWidth() / (double) bitmap.getHeight(), 0.01);
        return new File(cropped.getPath());
    }

    /** Starts the service the activity asked for, as the system would, in the foreground. */
    static ServiceController<UploadTask> runUpload() {
        // The next service the app started; null means no submit reached the service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        // create, then startCommand with flags 0 and start id 1, as the first start would be
        // delivered.
        return Robolectric.buildService(UploadTask.class, intent).create().startCommand(0, 1);
    }

    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.descriptionPost)).setText(text);
    }

    /**
     * Image and thumbnail share a URL; a null image gives a text-only post.
     */
    private Map<String, Object> post(String description, String image) {
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put("description", description);
        data.put("time", 1600000000000L);
        data.put("image", image);
        data.put("thumbnail", image);
        return data;
    }

    /** The URL is Storage's download URL of an object (of that size when given). */
    private static void assertStored(String url, long size) {
        assertNotNull(url);
        // The URL's path is read as a local file path, which must name an existing file.
        File file = new File(Uri.parse(url).getPath());
        assertTrue(file.isFile());
        // A negative size skips the length check, as for the thumbnail.
        if (size >= 0) assertEquals(size, file.length());
    }

    static Notification lastNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the last of all notifications; with none posted, get(-1) throws
        // IndexOutOfBoundsException.
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.get(all.size() - 1);
    }

    static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A visible text view under root shows exactly this text. */
    static boolean shown(View root, String text) {
        // An invisible or gone view hides its whole subtree, so a match inside it does not count.
        if (root.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares against the CharSequence the TextView holds, which need not be a
        // String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        // Depth-first over the children, stopping at the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shown(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void openedWithoutAnActionItStillHandsTheTextOn() throws Exception {
        // No action set: the editor still finishes and hands the description to the upload
        // service.
        CreatePostActivity activity = open(new Intent(app, CreatePostActivity.class).putExtra("user_id", uid));
        type(activity, "No action given");
        activity.findViewById(R.id.submitPost).performClick();

        assertTrue(activity.isFinishing());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals("No action given", upload.getStringExtra("description"));
        // The default is true, so the check fails unless the extra is present and false.
        assertFalse(upload.getBooleanExtra("is_update", true));
    }
}
