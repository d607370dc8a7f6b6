/*
 * Tests the comment screen of a post against the Firestore and Firebase Auth that Host starts:
 * sending a comment with a picture, paging, likes, the more-button menu, edits, deletes, and the
 * cases where the screen refuses or closes. setUp signs a user up, writes two user profiles and a
 * post p1 by bob. Each test then seeds comments under posts/p1/comments with comment(), opens the
 * screen with open() and waits on the RecyclerView or on stored documents. The picture, upload,
 * lookup and text-matching steps reuse CreatePostJobTest's static helpers, and FileImageDecoder is
 * installed as a Robolectric shadow.
 */
package com.miviren.live.football;

import static com.miviren.live.football.CreatePostJobTest.cropPicture;
import static com.miviren.live.football.CreatePostJobTest.result;
import static com.miviren.live.football.CreatePostJobTest.runUpload;
import static com.miviren.live.football.CreatePostJobTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.activities.CommentsActivity;
import com.miviren.live.football.activities.CreatePostActivity;
import com.miviren.live.football.activities.UserListActivity;
import com.miviren.live.football.testing.FileImageDecoder;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.Inserts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A post's comments (CommentsActivity, CommentAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class CommentsJobTest {

    /**
     * The Robolectric application, whose shadow records started activities and services and grants
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FirebaseFirestore firestore;
    /**
     * Id of the signed-up user, who is the writer in the tests that send or edit.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        Host.start();
        firestore = FirebaseFirestore.getInstance();
        // The sign-up task is not awaited itself; the next line waits until a current user exists.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Profiles for both the signed-in user and bob, so a card can show a full name for either
        // author.
        user(uid, "Ann", "Lee");
        user("bob", "Bob", "Ray");
        Map<String, Object> post = new HashMap<>();
        post.put("uid", "bob");
        post.put("description", "Kick-off soon");
        post.put("time", 1600000000000L);
        firestore.document("posts/p1").set(post);
    }

    @Test
    public void commentWithImageIsSentAndShown() throws Exception {
        CommentsActivity activity = open();
        // The title is built from the name extra open() passes, followed by "'s post".
        assertEquals("Bob's post", activity.getSupportActionBar().getTitle());
        // With no comments stored, the empty-state view must appear before anything is sent.
        Host.waitFor(() -> activity.findViewById(R.id.noContent).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.cameraBtn).performClick();
        // The camera button asks for a permission first; granting it both in the shadow and
        // through the callback lets the cropper start, which cropPicture then plays.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        cropPicture(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.postImageWrapper).getVisibility());
        ((EditText) activity.findViewById(R.id.commentEditTxt)).setText("What a goal");
        // Sending clears the text and hides the image preview at once, before the upload service
        // has run.
        activity.findViewById(R.id.sendBtn).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.commentEditTxt)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.postImageWrapper).getVisibility());

        // The comment reaches Firestore only once the upload service the activity started is run.
        runUpload();
        Host.waitFor(() -> shown(activity.getWindow().getDecorView(), "What a goal"));
        // Newest first, so the only comment is row 0.
        View card = recycler(activity).getChildAt(0);
        assertTrue(shown(card, "Ann Lee"));
        assertTrue(shown(card, "Just now"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.feedImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noContent).getVisibility());
        Map<String, Object> comment = result(firestore.collection("posts/p1/comments").get()).getDocuments().get(0).getData();
        assertEquals(uid, comment.get("uid"));
        // Both image URLs must be stored, since the comment was sent with the cropped picture.
        assertTrue(comment.get("image") != null && comment.get("thumbnail") != null);
    }

    @Test
    public void newestFirstInPagesOfEightThenFive_backScrollsToTopFirst() throws Exception {
        // Fourteen comments one second apart, so Comment 14 is newest; pages of eight then five
        // give 8 rows, then 13, then the last 1 for 14.
        for (int i = 1; i <= 14; i++) comment("c" + i, "bob", "Comment " + i, 1600000000000L + i * 1000L, null);
        CommentsActivity activity = open();
        RecyclerView list = recycler(activity);
        Host.waitFor(() -> list.getAdapter().getItemCount() >= 8);
        // Exactly eight: the first page must not bring more than its size.
        assertEquals(8, list.getAdapter().getItemCount());
        Host.waitFor(() -> shown(list.getChildAt(0), "Comment 14"));

        // Index 7 is the last loaded row; reaching it asks for the next five, giving 13.
        list.scrollToPosition(7);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 13);
        // Row 12 is last again; only one comment is left, so the count becomes 14.
        list.scrollToPosition(12);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(13);
        Host.waitFor(() -> list.getLayoutManager().findViewByPosition(13) != null);
        // The oldest comment ends up last, at index 13.
        assertTrue(shown(list.getLayoutManager().findViewByPosition(13), "Comment 1"));

        // The first back press while scrolled down keeps the activity and scrolls to the top; the
        // second, at the top, finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Host.waitFor(() -> !list.canScrollVertically(-1));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void likeAndUnlikeWithCountAndLikers_othersMayOnlyDownload() throws Exception {
        // A comment by bob with an image URL, so the card has a picture to offer for download.
        comment("c1", "bob", "Nice", 1600000001000L, "https://127.0.0.1:1/o/c1.jpg");
        CommentsActivity activity = open();
        Host.waitFor(() -> shown(activity.getWindow().getDecorView(), "Nice"));
        View card = recycler(activity).getChildAt(0);

        // A like is a document under the comment's likes, keyed by the user's uid; the counter
        // text starts with a space.
        card.findViewById(R.id.likeButton).performClick();
        Host.waitFor(() -> shown(card, " 1 Like"));
        assertTrue(result(firestore.document("posts/p1/comments/c1/likes/" + uid).get()).exists());
        // Tapping the counter opens the likers list, passing the likes collection path as itemId.
        card.findViewById(R.id.tsLikesCounter).performClick();
        Intent likers = shadowOf(app).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), likers.getComponent().getClassName());
        assertEquals("posts/p1/comments/c1/likes", likers.getStringExtra("itemId"));

        // A second tap deletes that like document and the count returns to zero.
        card.findViewById(R.id.likeButton).performClick();
        Host.waitFor(() -> shown(card, " 0 Like"));
        assertFalse(result(firestore.document("posts/p1/comments/c1/likes/" + uid).get()).exists());

        // The user is not the author, so download is the only entry.
        assertEquals(List.of("Download image"), menu(card));
    }

    @Test
    public void aReboundRowShowsOnlyItsOwnCommentsLikes() throws Exception {
        for (int i = 1; i <= 14; i++) comment("c" + i, "bob", "Comment " + i, 1600000000000L + i * 1000L, null);
        CommentsActivity activity = open();
        RecyclerView list = recycler(activity);
        // Scrolls down in steps until all 14 rows are loaded and the end is reached, then back to
        // the top, so the top rows are bound again.
        Host.waitFor(() -> { list.scrollBy(0, 200); return list.getAdapter().getItemCount() == 14 && !list.canScrollVertically(1); });
        Host.waitFor(() -> { list.scrollBy(0, -200); return !list.canScrollVertically(-1); });
        Host.waitFor(() -> shown(list.getChildAt(0), "Comment 14"));

        // A like by bob on c6 only; rows 0 and 1 are c14 and c13, so both must still show zero.
        firestore.document("posts/p1/comments/c6/likes/bob").set(new HashMap<>());
        // With a condition already true, this is only a pause for what Host.waitFor runs before
        // returning, giving the like write its chance to reach the rows.
        Host.waitFor(() -> true);
        assertTrue(shown(list.getChildAt(0), " 0 Like"));
        assertTrue(shown(list.getChildAt(1), " 0 Like"));
    }

    @Test
    public void writerEditsAndDeletes() throws Exception {
        // Written by the signed-in user, so the menu offers edit and delete.
        comment("c1", uid, "Frist", 1600000001000L, null);
        CommentsActivity activity = open();
        Host.waitFor(() -> shown(activity.getWindow().getDecorView(), "Frist"));
        View card = recycler(activity).getChildAt(0);

        assertEquals(List.of("Edit comment", "Delete comment", "Close"), menu(card));
        // Edit starts CreatePostActivity with action update_c, the text, both ids and the author;
        // with no image there is no uri extra.
        pick(0);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("update_c", edit.getAction());
        assertEquals("Frist", edit.getStringExtra("desc"));
        assertEquals("c1", edit.getStringExtra("commentId"));
        assertEquals("p1", edit.getStringExtra("itemId"));
        assertEquals(uid, edit.getStringExtra("user_id"));
        assertNull(edit.getStringExtra("uri"));

        Map<String, Object> change = new HashMap<>();
        change.put("description", "First");
        // A merge changes only the description, as a saved edit would; the card must follow the
        // live change.
        firestore.document("posts/p1/comments/c1").set(change, com.google.firebase.firestore.SetOptions.merge());
        Host.waitFor(() -> shown(activity.getWindow().getDecorView(), "First"));

        // The card is looked up again, since the list may have bound the row anew after the
        // change; the menu must be open for pick to find its dialog.
        menu(recycler(activity).getChildAt(0));
        // Delete removes the document and the list returns to the empty state.
        pick(1);
        Host.waitFor(() -> activity.findViewById(R.id.noContent).getVisibility() == View.VISIBLE);
        assertEquals(0, recycler(activity).getAdapter().getItemCount());
        assertFalse(result(firestore.document("posts/p1/comments/c1").get()).exists());
    }

    @Test
    public void signedOutSenderIsAskedToSignIn() throws Exception {
        // Signed out before the screen opens, so sending must be refused.
        FirebaseAuth.getInstance().signOut();
        CommentsActivity activity = open();
        ((EditText) activity.findViewById(R.id.commentEditTxt)).setText("Hello");
        activity.findViewById(R.id.sendBtn).performClick();

        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        // No upload service is started and the typed text is kept.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Hello", ((EditText) activity.findViewById(R.id.commentEditTxt)).getText().toString());
    }

    @Test
    public void withoutExtrasItCloses() {
        // itemId alone, without the poster name extra, is not enough: the screen closes during
        // setup.
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(app, CommentsActivity.class).putExtra("itemId", "p1")).setup().get();
        assertTrue(activity.isFinishing());
    }

    /** As a post card opens it: the post id and the poster's name. */
    private CommentsActivity open() {
        // itemId selects the post; "Sample Name" is the poster name the title uses.
        return Robolectric.buildActivity(CommentsActivity.class, new Intent(app, CommentsActivity.class)
                .putExtra("itemId", "p1").putExtra("Sample Name", "Bob")).setup().get();
    }

    private static RecyclerView recycler(CommentsActivity activity) {
        return activity.findViewById(R.id.commentRecycler);
    }

    /** Taps the card's more button and returns the titles of the menu that opens. */
    private static List<String> menu(View card) {
        card.findViewById(R.id.btnMore).performClick();
        // The menu is the latest AlertDialog; its list adapter's items are turned into strings.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(String.valueOf(items.getAdapter().getItem(i)));
        return titles;
    }

    private static void pick(int index) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Passes no view; the click carries the index as both position and id.
        items.performItemClick(null, index, index);
    }

    private void user(String id, String first, String last) {
        Map<String, Object> user = new HashMap<>();
        user.put("fname", first);
        user.put("lname", last);
        user.put("isRegularUser", true);
        firestore.document("users/" + id).set(user);
    }

    private void comment(String id, String author, String text, long time, String image) {
        Map<String, Object> comment = new HashMap<>();
        comment.put("uid", author);
        comment.put("description", text);
        comment.put("time", time);
        // image and thumbnail get the same value, which is null for a text-only comment.
        comment.put("image", image);
        comment.put("thumbnail", image);
        firestore.document("posts/p1/comments/" + id).set(comment);
    }

    @Test
    public void aRowReboundBeforeItsAuthorArrivesShowsItsOwnComment() throws Exception {
        for (int i = 1; i <= 14; i++) comment("c" + i, "bob", "Comment " + i, 1600000000000L + i * 1000L, null);
        CommentsActivity activity = open();
        RecyclerView list = recycler(activity);
        Host.waitFor(() -> shown(list.getChildAt(0), "Comment 14"));
        // A large scroll reaches the end of the first page and asks for the next; the wait ends
        // once 13 rows exist.
        list.scrollBy(0, 100_000);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 13);

        // Down and straight back up, possibly before the new rows' authors are loaded, so the top
        // rows are bound again and must still show their own comments.
        list.scrollBy(0, 100_000);
        list.scrollBy(0, -100_000);
        Host.waitFor(() -> true);
        assertTrue(shown(list.getChildAt(0), "Comment 14"));
        assertTrue(shown(list.getChildAt(1), "Comment 13"));
    }

    @Test
    public void aPageComesOnceAndEachRowIsReportedWhereItLands() throws Exception {
        for (int i = 1; i <= 14; i++) comment("c" + i, "bob", "Comment " + i, 1600000000000L + i * 1000L, null);
        // Only created, so an insert recorder can be attached before the first page arrives.
        ActivityController<CommentsActivity> opening = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(app, CommentsActivity.class).putExtra("itemId", "p1").putExtra("Sample Name", "Bob")).create();
        RecyclerView list = recycler(opening.get());
        // Inserts.record collects the positions the final check compares.
        List<Integer> inserted = Inserts.record(list);
        // The lifecycle steps that setup() would otherwise run.
        opening.start().postCreate(null).resume().visible();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 8);

        // Down to the last row, a little back and down again before the next page is in.
        list.scrollBy(0, 100_000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        // The next page must give 13 rows and no more; asking for it twice would change the count
        // or the reported positions.
        Host.waitFor(() -> list.getAdapter().getItemCount() >= 13);
        Host.waitFor(() -> true);
        assertEquals(13, list.getAdapter().getItemCount());
        // Each of the 13 positions is reported once and in order: 0 to 7 for the first page, 8 to
        // 12 for the second.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), inserted);
    }
}
