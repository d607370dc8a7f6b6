/*
 * Tests the Social tab of MainActivity under Robolectric: the post feed and its cards, paging,
 * live updates, per-post menus, likes, a poster's post sheet with presence status, and feed
 * banners. setUp starts Host, turns campaign targeting and ad fetching off and seeds two users, u1
 * Ann and u2 Ben. Each test seeds posts, may sign up through Auth, opens MainActivity and taps the
 * third bottom-bar cell. Checks read cards from the RecyclerView's attached children by their
 * description text, so only cards laid out on screen count; assertFeed waits until those texts
 * match. Post times are offsets from one clock reading taken per test.
 */
package com.miviren.live.football;

import static com.miviren.live.football.testing.Colors.assertApart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.activities.CommentsActivity;
import com.miviren.live.football.activities.CreatePostActivity;
import com.miviren.live.football.activities.FullPostViewActivity;
import com.miviren.live.football.activities.MainActivity;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.Inserts;
import com.miviren.live.football.utils.DownloadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Social tab (PostFeedFragment, PostFeedAdapter, UserPostsFragment, PresenceListener). */
@RunWith(RobolectricTestRunner.class)
public class SocialFeedJobTest {

    /**
     * Fetched in setUp, after Host.start.
     */
    private FirebaseFirestore firestore;
    /**
     * JUnit builds a new instance per test, so each test gets its own reading; now - 5 * 60_000 is
     * five minutes old.
     */
    private final long now = System.currentTimeMillis();
    private MainActivity main;
    private RecyclerView feed;

    @Before
    public void setUp() throws Exception {
        Host.start();
        firestore = FirebaseFirestore.getInstance();
        // With targeting off the bottom bar has no channel cell, so Social is child 2; ad fetching
        // off keeps banners out of the feed unless a test turns it on.
        CampaignModel.setTARGET(false);
        CampaignModel.setFetchAds(false);
        user("u1", "Ann");
        user("u2", "Ben");
    }

    /**
     * Every seeded user has last name "Lee"; the write is not awaited, and the tests' later waits
     * cover it.
     */
    private void user(String uid, String fname) {
        Map<String, Object> user = new HashMap<>();
        user.put("fname", fname);
        user.put("lname", "Lee");
        user.put("isRegularUser", true);
        firestore.collection("users").document(uid).set(user);
    }

    /**
     * The write is not awaited. Setting an existing id again replaces that post, which the
     * live-update test uses as an edit.
     */
    private void post(String id, String uid, long time, String text) {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", uid);
        post.put("time", time);
        post.put("description", text);
        firestore.collection("posts").document(id).set(post);
    }

    /** Signs up an e-mail user, then writes its profile under the new uid. */
    private String signUp(String fname) throws InterruptedException {
        // Address is the lowercased first name; the account stays signed in after this, and the
        // wait is on the current user rather than on the task.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(fname.toLowerCase() + "@example.com", "secret1");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user(uid, fname);
        return uid;
    }

    /** Starts the main screen and taps the Social cell (the third without the channel tab). */
    private void openSocialTab() throws InterruptedException {
        // Built with the default intent and fully set up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> true);
        ((ViewGroup) main.findViewById(R.id.bottomNav)).getChildAt(2).performClick();
        // The feed lives in the fragment tagged "Community", and its view exists only after the
        // transaction runs.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Community") != null
                && main.getSupportFragmentManager().findFragmentByTag("Community").getView() != null);
        feed = main.getSupportFragmentManager().findFragmentByTag("Community").getView().findViewById(R.id.genericRecycler);
    }

    /** The post texts the feed shows, top to bottom. */
    private List<String> texts() {
        // Reads only attached children, so off-screen posts are missing; rows without a
        // description view, such as row 0, are skipped.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView text = feed.getChildAt(i).findViewById(R.id.descriptionTxt);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Waits until the feed shows these post texts, top to bottom. */
    private void assertFeed(String... expected) throws InterruptedException {
        // When the wait gives up with an AssertionError, the plain assertEquals reruns so the
        // failure shows both lists.
        try {
            Host.waitFor(() -> texts().equals(List.of(expected)));
        } catch (AssertionError timeout) {
            assertEquals(List.of(expected), texts());
        }
    }

    private View card(String text) {
        // Finds the card among the attached children and fails with the text when it is not on
        // screen.
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView description = feed.getChildAt(i).findViewById(R.id.descriptionTxt);
            if (description != null && description.getText().toString().equals(text)) return feed.getChildAt(i);
        }
        throw new AssertionError("no card " + text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a card's "more" button and returns the context menu it shows. */
    private AlertDialog menuOf(View card) {
        // The "more" button shows a dialog, and the latest one is taken as the menu.
        card.findViewById(R.id.btnMore).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        ListView list = menu.getListView();
        // Collects each list item's toString in order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    @Test
    public void feedShowsPostsNewestFirstAndALikeRoundTrips() throws Exception {
        // p1 is two hours old and p2 five minutes old, so p2 must come first.
        post("p1", "u1", now - 2 * 60 * 60_000, "Kick-off at www.example.com");
        post("p2", "u2", now - 5 * 60_000, "What a goal");
        String uid = signUp("Eve");
        openSocialTab();

        assertFeed("What a goal", "Kick-off at www.example.com");
        View card = card("What a goal");
        assertEquals("Ben Lee", text(card, R.id.userName));
        // now - 5 * 60_000 is shown as "5 minutes ago".
        assertEquals("5 minutes ago", text(card, R.id.timePosted));
        // The address in the older post becomes exactly one link span.
        assertEquals(1, ((TextView) card("Kick-off at www.example.com").findViewById(R.id.descriptionTxt)).getUrls().length);
        assertEquals("0 Like", text(card, R.id.likeTxt));
        Drawable.ConstantState heart = ((TextView) card.findViewById(R.id.likeTxt)).getCompoundDrawables()[0].getConstantState();
        // The unliked heart's stroke colour, read by reflection from its constant state, must be
        // clearly unlike white.
        assertApart(Color.WHITE, ReflectionHelpers.<ColorStateList>getField(heart, "mStrokeColors").getDefaultColor());
        assertEquals("0 Komentar", text(card, R.id.commentTxt));
        assertEquals(View.GONE, main.getSupportFragmentManager().findFragmentByTag("Community").getView().findViewById(R.id.noContent).getVisibility());

        // A like writes posts/p2/likes/{uid} and the label goes to "1 Like"; a second tap takes it
        // back to "0 Like".
        card.findViewById(R.id.likeTxt).performClick();
        Host.waitFor(() -> text(card, R.id.likeTxt).equals("1 Like"));
        // A one-slot array so the listener lambda can hand back the snapshot.
        DocumentSnapshot[] like = new DocumentSnapshot[1];
        firestore.collection("posts").document("p2").collection("likes").document(uid).get().addOnSuccessListener(d -> like[0] = d);
        Host.waitFor(() -> like[0] != null);
        assertTrue(like[0].exists());

        card.findViewById(R.id.likeTxt).performClick();
        Host.waitFor(() -> text(card, R.id.likeTxt).equals("0 Like"));
    }

    @Test
    public void theNextFiveLoadAtTheEndOfTheFeed() throws Exception {
        for (int i = 1; i <= 7; i++) post("p" + i, "u1", now - i * 60_000, "Post " + i);
        openSocialTab();
        // Only two cards fit on screen, though six items are loaded: row 0 and a first page of
        // five.
        assertFeed("Post 1", "Post 2");
        assertEquals(6, feed.getAdapter().getItemCount());

        feed.scrollBy(0, 100_000);
        // Reaching the end loads the last two posts: 8 items, 1 + 7.
        Host.waitFor(() -> feed.getAdapter().getItemCount() == 8);
        feed.scrollBy(0, 100_000);
        Host.waitFor(() -> texts().size() > 1 && texts().get(texts().size() - 1).equals("Post 7"));
        assertEquals("Post 6", texts().get(texts().size() - 2));
    }

    @Test
    public void aReboundCardShowsOnlyItsOwnPostsCounts() throws Exception {
        for (int i = 1; i <= 10; i++) post("p" + i, "u1", now - i * 60_000, "Post " + i);
        openSocialTab();
        // Scrolls down 200 px at a time until the last post shows, so both pages are in, then back
        // up until the list cannot scroll higher.
        Host.waitFor(() -> { feed.scrollBy(0, 200); return texts().contains("Post 10"); });
        Host.waitFor(() -> { feed.scrollBy(0, -200); return !feed.canScrollVertically(-1); });
        assertFeed("Post 1", "Post 2");

        Map<String, Object> like = new HashMap<>();
        like.put("time", now);
        // A like on p9 after scrolling back: the top cards reuse views once bound to later posts,
        // and must still show their own zero count.
        firestore.collection("posts").document("p9").collection("likes").document("u2").set(like);
        Host.waitFor(() -> true);
        assertEquals("0 Like", text(card("Post 1"), R.id.likeTxt));
        assertEquals("0 Like", text(card("Post 2"), R.id.likeTxt));
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for three cards
    public void livePostsComeInAtTheTopAndChangesShowInPlace() throws Exception {
        post("p1", "u1", now - 60_000, "First");
        post("p2", "u1", now - 120_000, "Second");
        openSocialTab();
        assertFeed("First", "Second");

        // A newer post appears at the top while the feed is open.
        post("p3", "u2", now, "Breaking");
        assertFeed("Breaking", "First", "Second");
        // Rewriting p1 changes its card in place without moving it.
        post("p1", "u1", now - 60_000, "First, edited");
        assertFeed("Breaking", "First, edited", "Second");
    }

    @Test
    public void anEmptyFeedSaysSoUntilAPostArrives() throws Exception {
        openSocialTab();
        View noContent = main.getSupportFragmentManager().findFragmentByTag("Community").getView().findViewById(R.id.noContent);
        // With no posts at all, the always-true wait lets the empty query answer before the notice
        // is checked.
        Host.waitFor(() -> true);
        assertEquals(View.VISIBLE, noContent.getVisibility());

        post("p1", "u1", now, "Hello");
        assertFeed("Hello");
        assertEquals(View.GONE, noContent.getVisibility());
    }

    @Test
    public void theOwnerEditsAndDeletesAPost() throws Exception {
        String uid = signUp("Eve");
        post("p1", uid, now - 60_000, "Mine");
        post("p2", "u1", now - 120_000, "Theirs");
        openSocialTab();
        assertFeed("Mine", "Theirs");

        AlertDialog menu = menuOf(card("Mine"));
        // The poster's own card offers edit and delete before Close.
        assertEquals(List.of("Edit post", "Delete post", "Close"), items(menu));
        shadowOf(menu).clickOnItem(0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), edit.getComponent().getClassName());
        // Edit starts CreatePostActivity with action "update_p" and hands over the post id and its
        // current text.
        assertEquals("update_p", edit.getAction());
        assertEquals("p1", edit.getStringExtra("itemId"));
        assertEquals("Mine", edit.getStringExtra("desc"));

        // The menu is reopened for the delete; the post leaves the feed and its document is gone.
        shadowOf(menuOf(card("Mine"))).clickOnItem(1);
        assertFeed("Theirs");
        DocumentSnapshot[] gone = new DocumentSnapshot[1];
        firestore.collection("posts").document("p1").get().addOnSuccessListener(d -> gone[0] = d);
        Host.waitFor(() -> gone[0] != null);
        assertFalse(gone[0].exists());
    }

    @Test
    public void othersGetNoEditOrDelete() throws Exception {
        signUp("Eve");
        post("p1", "u1", now, "Not yours");
        openSocialTab();
        assertFeed("Not yours");

        // On someone else's post the signed-in user only gets Close.
        assertEquals(List.of("Close"), items(menuOf(card("Not yours"))));
    }

    @Test
    public void signedOutWritingAndLikingAskForSignIn() throws Exception {
        post("p1", "u1", now, "Hello");
        openSocialTab();
        assertFeed("Hello");

        // Child 0 is the row holding the camera button; signed out, tapping it only shows a toast
        // and starts nothing.
        feed.getChildAt(0).performClick();
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        card("Hello").findViewById(R.id.likeTxt).performClick();
        // The like tap raises a second toast, not a write.
        assertEquals(2, ShadowToast.shownToastCount());

        String uid = signUp("Eve");
        // Once signed in, the camera button starts CreatePostActivity with action "p_up" and the
        // new uid.
        feed.getChildAt(0).findViewById(R.id.cameraBtn).performClick();
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("p_up", photo.getAction());
        assertEquals(uid, photo.getStringExtra("user_id"));
    }

    @Test
    public void aPostersPhotoOpensTheirPostsWithTheirStatus() throws Exception {
        post("p1", "u1", now - 60_000, "Ann's");
        post("p2", "u2", now - 120_000, "Ben's");
        Map<String, Object> presence = new HashMap<>();
        presence.put("presence", true);
        presence.put("time", now);
        // u1's presence is written in the Realtime Database at users/u1, with a flag and a time.
        FirebaseDatabase.getInstance().getReference().child("users").child("u1").setValue(presence);
        openSocialTab();
        assertFeed("Ann's", "Ben's");

        card("Ann's").findViewById(R.id.ivUserProfile).performClick();
        // Tapping a poster's photo opens a dialog sheet tagged "Profile", whose list has a header
        // at row 0 and that poster's posts after it.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Profile") != null);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Profile");
        RecyclerView posts = sheet.getView().findViewById(R.id.genericRecycler);
        Host.waitFor(() -> posts.getChildCount() == 2 && text(posts.getChildAt(1), R.id.descriptionTxt).equals("Ann's"));
        View header = posts.getChildAt(0);
        assertEquals("Ann Lee", text(header, R.id.userName));
        Host.waitFor(() -> text(header, R.id.userStatus).equals("Status : Online"));

        // Offline with a time ten minutes back reads "Online 10 minutes ago"; removing the node
        // reads "Offline".
        presence.put("presence", false);
        presence.put("time", now - 10 * 60_000);
        FirebaseDatabase.getInstance().getReference().child("users").child("u1").setValue(presence);
        Host.waitFor(() -> text(header, R.id.userStatus).equals("Status : Online 10 minutes ago"));
        FirebaseDatabase.getInstance().getReference().child("users").child("u1").setValue(null);
        Host.waitFor(() -> text(header, R.id.userStatus).equals("Status : Offline"));

        Dialog dialog = sheet.getDialog();
        // A full back-key press, down then up, dismisses the sheet and removes the fragment.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Profile") == null);
    }

    @Test
    public void anImagePostOpensItsViewsAndDownloadsAfterThePermission() throws Exception {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", "u1");
        post.put("time", now);
        post.put("description", "Stadium");
        // Setting an image field makes the card show its image view.
        post.put("image", "http://127.0.0.1:9/stadium.jpg");
        post.put("thumbnail", "http://127.0.0.1:9/stadium_t.jpg");
        firestore.collection("posts").document("p1").set(post);
        openSocialTab();
        assertFeed("Stadium");
        View card = card("Stadium");
        assertEquals(View.VISIBLE, card.findViewById(R.id.feedImage).getVisibility());

        // Tapping the card opens the full view with the post id and the full image URL, not the
        // thumbnail.
        card.performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullPostViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("p1", full.getStringExtra("itemId"));
        assertEquals("http://127.0.0.1:9/stadium.jpg", full.getStringExtra("image"));
        card.findViewById(R.id.commentTxt).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("p1", comments.getStringExtra("itemId"));

        AlertDialog menu = menuOf(card);
        assertEquals(List.of("Download image"), items(menu));
        // Without the storage permission, choosing download only requests it, with request code 0,
        // and starts no service.
        shadowOf(menu).clickOnItem(0);
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        // Once WRITE_EXTERNAL_STORAGE is granted, the same choice starts DownloadTask with the
        // image URL.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(menuOf(card)).clickOnItem(0);
        Intent download = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(DownloadTask.class.getName(), download.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/stadium.jpg", download.getStringExtra("extra_download_path"));
    }

    @Test
    public void aCardReboundBeforeItsAuthorArrivesShowsItsOwnPost() throws Exception {
        for (int i = 1; i <= 10; i++) post("p" + i, "u1", now - i * 60_000, "Post " + i);
        openSocialTab();
        assertFeed("Post 1", "Post 2");
        feed.scrollBy(0, 100_000);
        // Eleven items: row 0 plus all ten posts.
        Host.waitFor(() -> feed.getAdapter().getItemCount() == 11);

        // Going to the bottom and straight back rebinds the top views; they must show their own
        // posts again.
        feed.scrollBy(0, 100_000);
        feed.scrollBy(0, -100_000);
        Host.waitFor(() -> true);
        assertEquals(List.of("Post 1", "Post 2"), texts());
    }

    @Test
    @Config(qualifiers = "h4000dp") // room for six cards
    public void eachFeedBannerOpensItsOwnRedirect() throws Exception {
        for (int i = 1; i <= 6; i++) post("p" + i, "u1", now - i * 60_000, "Post " + i);
        // Two banners are configured; each carries an image URL and a redirect.
        CampaignModel.setFetchAds(true);
        CampaignModel.setBANNERS("[{\"url\":\"http://127.0.0.1:9/1.png\",\"redirect\":\"https://example.org/one\"},"
                + "{\"url\":\"http://127.0.0.1:9/2.png\",\"redirect\":\"https://example.org/two\"}]");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> true);
        // Set after the activity is built, so the bottom bar already has no channel cell.
        CampaignModel.setTARGET(true); // once the bar is built, so Social stays its third cell
        ((ViewGroup) main.findViewById(R.id.bottomNav)).getChildAt(2).performClick();
        Host.waitFor(() -> main.findViewById(R.id.genericRecycler) != null);
        feed = main.findViewById(R.id.genericRecycler);
        assertFeed("Post 1", "Post 2", "Post 3", "Post 4", "Post 5", "Post 6");

        // Post 1's banner opens the first redirect and Post 6's the second.
        card("Post 1").findViewById(R.id.banner_image).performClick();
        assertEquals("https://example.org/one", shadowOf(main).getNextStartedActivity().getDataString());
        card("Post 6").findViewById(R.id.banner_image).performClick();
        assertEquals("https://example.org/two", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Runs the main looper a task at a time until the tagged fragment has its list, then checks the rows
     * its inserts report: the first five posts at rows 1-5, then, with the end of the list reached
     * twice before the next page is in, the last two once, at rows 6-7.
     */
    private RecyclerView assertPagesComeInOnce(String tag) throws InterruptedException {
        FragmentManager fragments = main.getSupportFragmentManager();
        // Steps one task at a time, at most 100, so the recorder is attached before the first page
        // is inserted; if the fragment is still missing, the next line throws.
        for (int i = 0; i < 100 && (fragments.findFragmentByTag(tag) == null || fragments.findFragmentByTag(tag).getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        RecyclerView list = fragments.findFragmentByTag(tag).getView().findViewById(R.id.genericRecycler);
        List<Integer> inserted = Inserts.record(list);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(List.of(1, 2, 3, 4, 5), inserted);

        // Bottom, then a nudge up and down, reaches the end twice before the next page can be in.
        list.scrollBy(0, 100_000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        Host.waitFor(() -> true);
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), inserted);
        return list;
    }

    @Test
    public void pagesComeInOnceAtTheirRowsInTheFeedAndInAPostersPosts() throws Exception {
        for (int i = 1; i <= 7; i++) post("p" + i, "u1", now - i * 60_000, "Post " + i);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> true);
        ((ViewGroup) main.findViewById(R.id.bottomNav)).getChildAt(2).performClick();
        // Same check on the feed, where all seven posts belong to u1.
        feed = assertPagesComeInOnce("Community");
        feed.scrollBy(0, 100_000);
        assertFeed("Post 6", "Post 7");

        // The poster's sheet pages u1's seven posts the same way, at the same rows.
        card("Post 7").findViewById(R.id.ivUserProfile).performClick();
        assertPagesComeInOnce("Profile");
    }
}
