/*
 * Robolectric tests check UserListActivity as a list of the users who liked post p1. The likes are
 * read from a subcollection whose document ids are user uids and whose time field orders rows
 * newest first. setUp writes the post and its author; like writes a profile and a like together;
 * open starts the activity with the path in the itemId extra. The tests poll the laid-out rows
 * through shown and assertRows to check paging in fives, live inserts and removals, the empty
 * state and back-button handling. They also check that rows keep their own user after rapid
 * rebinding.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.activities.MainActivity;
import com.miviren.live.football.activities.UserListActivity;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.Inserts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The likers list (UserListActivity with ReactionAdapter). */
@RunWith(RobolectricTestRunner.class)
public class LikersJobTest {

    /**
     * Likes subcollection of post p1; each document id is the liker's uid, and its only field is
     * time.
     */
    private static final String LIKES = "posts/p1/likes";
    /**
     * Taken once per test instance; like times are offsets from it, so now - 3 * 60_000 must
     * render as "3 minutes ago".
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Host.start();
        // A non-target user with ads off.
        CampaignModel.setTARGET(false);
        CampaignModel.setFetchAds(false);
        Map<String, Object> post = new HashMap<>();
        post.put("uid", "u0");
        post.put("time", now);
        post.put("description", "Match day");
        // Post p1 by u0 (Olga) is the post the likes belong to.
        FirebaseFirestore.getInstance().collection("posts").document("p1").set(post);
        user("u0", "Olga");
    }

    /** A user profile; the like's document id is this uid. */
    private static void user(String uid, String fname) {
        Map<String, Object> user = new HashMap<>();
        user.put("fname", fname);
        user.put("lname", "Doe");
        user.put("isRegularUser", true);
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
    }

    private static void like(String uid, String fname, long time) {
        // The profile and the like share the same uid, so each like row has a user to show.
        user(uid, fname);
        FirebaseFirestore.getInstance().collection(LIKES).document(uid).set(Collections.singletonMap("time", time));
    }

    private static UserListActivity open(Intent intent) throws InterruptedException {
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
        Host.waitFor(() -> true);
        return activity;
    }

    private static Intent likersOf(String path) {
        // The likes subcollection path goes in the itemId extra.
        return new Intent().putExtra("itemId", path);
    }

    /** The names the list shows, top to bottom. */
    private static List<String> shown(UserListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.genericRecycler);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, so the result is the visible part of the list.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.teamName)).getText().toString());
        }
        return names;
    }

    /** Waits until the list shows these names, top to bottom. */
    private static void assertRows(UserListActivity activity, String... expected) throws InterruptedException {
        try {
            Host.waitFor(() -> shown(activity).equals(List.of(expected)));
        } catch (AssertionError timeout) {
            // On timeout, one more comparison makes the failure show the expected names against
            // the shown ones.
            assertEquals(List.of(expected), shown(activity));
        }
    }

    @Test
    public void likeCountOpensTheLikersNewestFirstAndARowOpensThatUsersPosts() throws Exception {
        // Ann liked 3 minutes ago and Ben an hour ago, so Ann must be listed first.
        like("u1", "Ann", now - 3 * 60_000);
        like("u2", "Ben", now - 60 * 60_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> true);
        ((ViewGroup) main.findViewById(R.id.bottomNav)).getChildAt(2).performClick();
        Host.waitFor(() -> main.findViewById(R.id.genericRecycler) != null);
        RecyclerView feed = main.findViewById(R.id.genericRecycler);
        // The card at child 1 must show the count "2 Likes"; a long press on that label starts
        // UserListActivity.
        Host.waitFor(() -> feed.getChildCount() > 1
                && ((TextView) feed.getChildAt(1).findViewById(R.id.likeTxt)).getText().toString().equals("2 Likes"));
        feed.getChildAt(1).findViewById(R.id.likeTxt).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), intent.getComponent().getClassName());

        UserListActivity activity = open(intent);
        assertRows(activity, "Ann Doe", "Ben Doe");
        RecyclerView list = activity.findViewById(R.id.genericRecycler);
        assertEquals("3 minutes ago", ((TextView) list.getChildAt(0).findViewById(R.id.timeTxt)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.noContent).getVisibility());

        // Tapping the avatar on row 1 (Ben, u2) must show a "Profile" dialog whose arguments carry
        // that uid.
        list.getChildAt(1).findViewById(R.id.ivUserProfile).performClick();
        Host.waitFor(() -> true);
        DialogFragment posts = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Profile");
        assertEquals("u2", posts.getArguments().getString("uid"));
    }

    @Test
    public void rowsStayInStepWhenLikesComeAndGo() throws Exception {
        like("u1", "Ann", now - 1000);
        like("u2", "Ben", now - 2000);
        like("u3", "Cid", now - 3000);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eve@example.com", "secret1");
        UserListActivity activity = open(likersOf(LIKES));
        assertRows(activity, "Ann Doe", "Ben Doe", "Cid Doe");

        // Dan's like at now is the newest, so it enters at the top; each delete then removes just
        // that row and keeps the rest in order.
        like("u4", "Dan", now);
        assertRows(activity, "Dan Doe", "Ann Doe", "Ben Doe", "Cid Doe");
        FirebaseFirestore.getInstance().collection(LIKES).document("u2").delete();
        assertRows(activity, "Dan Doe", "Ann Doe", "Cid Doe");
        FirebaseFirestore.getInstance().collection(LIKES).document("u3").delete();
        assertRows(activity, "Dan Doe", "Ann Doe");

        FirebaseFirestore.getInstance().collection(LIKES).document("u4").delete();
        FirebaseFirestore.getInstance().collection(LIKES).document("u1").delete();
        // With every like gone, the list is empty and noContent shows.
        assertRows(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContent).getVisibility());
    }

    @Test
    public void pagesOfFiveLoadAtTheEndAndBackScrollsToTopFirst() throws Exception {
        // Seven likes one second apart, User1 newest through User7 oldest, so the first page holds
        // User1 to User5.
        for (int i = 1; i <= 7; i++) like("u" + i, "User" + i, now - i * 1000);
        UserListActivity activity = open(likersOf(LIKES));
        RecyclerView list = activity.findViewById(R.id.genericRecycler);
        assertEquals(5, list.getAdapter().getItemCount());
        List<Integer> inserted = Inserts.record(list);

        // Scrolls to the bottom, then nudges up and down by 10 px so another scroll event arrives
        // at the end.
        list.scrollBy(0, 100_000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        Host.waitFor(() -> list.getAdapter().getItemCount() >= 7);
        // One more pass after reaching seven gives any further load time to show up before exactly
        // seven is asserted.
        Host.waitFor(() -> true);
        assertEquals(7, list.getAdapter().getItemCount());
        // The positions Inserts recorded must be 5 and 6, the two rows of the second page.
        assertEquals(List.of(5, 6), inserted);
        list.scrollBy(0, 100_000);
        Host.waitFor(() -> shown(activity).size() > 1 && shown(activity).get(shown(activity).size() - 1).equals("User7 Doe"));
        List<String> bottom = shown(activity);
        assertEquals("User6 Doe", bottom.get(bottom.size() - 2));

        // The first back press scrolls to the top and leaves the activity open; the second
        // finishes it.
        activity.onBackPressed();
        Host.waitFor(() -> !list.canScrollVertically(-1));
        assertFalse(activity.isFinishing());
        assertEquals("User1 Doe", shown(activity).get(0));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheExtraTheScreenCloses() throws Exception {
        UserListActivity activity = Robolectric.buildActivity(UserListActivity.class, new Intent()).setup().get();
        // Without the itemId extra, the activity finishes during setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRowReboundBeforeItsUserArrivesShowsItsOwnLiker() throws Exception {
        // Twenty likes; two page loads bring 5 + 5 + 5 = 15 rows.
        for (int i = 1; i <= 20; i++) like("u" + i, "User" + i, now - i * 1000);
        UserListActivity activity = open(likersOf(LIKES));
        RecyclerView list = activity.findViewById(R.id.genericRecycler);
        for (int page = 0; page < 2; page++) {
            list.scrollBy(0, 100_000);
            Host.waitFor(() -> true);
        }
        assertEquals(15, list.getAdapter().getItemCount());

        // Scrolling down and back up with no pass in between rebinds the top rows; afterwards they
        // must show User1 to User5 in order.
        list.scrollBy(0, 100_000);
        list.scrollBy(0, -100_000);
        Host.waitFor(() -> true);
        assertEquals(List.of("User1 Doe", "User2 Doe", "User3 Doe", "User4 Doe", "User5 Doe"), shown(activity));
    }
}
