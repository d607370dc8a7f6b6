/*
 * Robolectric tests for FullScreenPlayer, using two channels served by a LocalServer: an HLS
 * playlist that plays in an ExoPlayer PlayerView, and an HTML page that loads in a WebView. The
 * tests switch channels through the channel strip, drive the WebView's custom-view callbacks,
 * check the order in which back presses close panels, and check comments stored under
 * Channels/<channel name>/comments in Firestore. write and read seed and check Firestore, and
 * CommentRows waits on the liveChatRecycler rows. tearDown ends the activity's lifecycle, if one
 * was opened, before closing the server.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.activities.FullScreenPlayer;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.testing.CommentRows;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** FullScreenPlayer, opened with an ad-tag URL, a channel list and an index. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPlayerJobTest {

    private LocalServer server;
    private FirebaseFirestore firestore;
    private ActivityController<FullScreenPlayer> controller;
    private FullScreenPlayer activity;
    /**
     * Index 0 is the stream and index 1 the web page. Channel names are also the Firestore
     * document ids, as in "Channels/Web Two".
     */
    private final ArrayList<Channel> channels = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        firestore = FirebaseFirestore.getInstance();
        server = new LocalServer();
        // A playlist with a single 10-second segment.
        String stream = server.put("/live/one.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n");
        channels.add(new Channel(stream, "Sport One", "Live", null, 1));
        channels.add(new Channel(server.put("/page/two.html", "<html></html>"), "Web Two", "Live", null, 1));
    }

    @After
    public void tearDown() {
        // controller is still null if open was never reached.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    /** As Home's channel row opens it (ChannelAdapter2 without inline selection). */
    private void open(ArrayList<Channel> list, int index) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, FullScreenPlayer.class)
                .putExtra(context.getString(R.string.project_id), "https://ads.example.com/vast.xml")
                .putExtra(context.getString(R.string.itemId), index);
        // A null list leaves the extra out entirely, which is the case the error test covers.
        if (list != null) intent.putExtra(context.getString(R.string.exo_item_list), list);
        controller = Robolectric.buildActivity(FullScreenPlayer.class, intent).setup();
        activity = controller.get();
        // The condition is already true, so the call is made only for whatever Host.waitFor does
        // before it checks.
        Host.waitFor(() -> true);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private RecyclerView.ViewHolder stripRow(int position) throws Exception {
        RecyclerView strip = view(R.id.channelRecycler);
        // A row may not be laid out yet, so this waits until a view holder exists for the
        // position.
        Host.waitFor(() -> strip.findViewHolderForAdapterPosition(position) != null);
        return strip.findViewHolderForAdapterPosition(position);
    }

    private static String title(RecyclerView.ViewHolder row) {
        return ((TextView) row.itemView.findViewById(R.id.channelName)).getText().toString();
    }

    private void write(String path, Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException. The set is not awaited.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        firestore.document(path).set(map);
    }

    private DocumentSnapshot read(String path) throws Exception {
        // A one-slot array gives the lambda somewhere to store the snapshot. Only a successful
        // read fills it.
        final DocumentSnapshot[] result = new DocumentSnapshot[1];
        firestore.document(path).get().addOnSuccessListener(s -> result[0] = s);
        Host.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void theChosenChannelPlaysAndTheStripSwitchesToAnother() throws Exception {
        open(channels, 0);
        PlayerView playerView = view(R.id.playerView);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        // While the stream plays, the web view stays invisible.
        assertEquals(View.INVISIBLE, view(R.id.parentWebView).getVisibility());
        Player first = playerView.getPlayer();
        assertNotNull(first);

        view(R.id.showChannelBtn).performClick();
        assertEquals(View.VISIBLE, view(R.id.channelRecycler).getVisibility());
        // The current channel's row carries a prefix, and the other rows show the bare name.
        assertEquals("Currently Watching Sport One", title(stripRow(0)));
        assertEquals("Web Two", title(stripRow(1)));
        stripRow(1).itemView.performClick();
        Host.waitFor(() -> view(R.id.parentWebView).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, view(R.id.channelRecycler).getVisibility());
        assertEquals(View.INVISIBLE, playerView.getVisibility());
        // Switching to the web channel leaves the first player idle.
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        WebView webView = view(R.id.webView);
        assertEquals(channels.get(1).getUrl(), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Double tap to go in fullscreen.", ShadowToast.getTextOfLatestToast());
        // Opening a channel counts a view on its Channels document, so the first open makes the
        // count 1.
        assertEquals(1L, read("Channels/Web Two").get("views"));
        view(R.id.refreshBtn).performClick();
        // Refresh reloads the WebView once instead of loading the URL again.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        view(R.id.showChannelBtn).performClick();
        assertEquals("Currently Watching Web Two", title(stripRow(1)));
        stripRow(0).itemView.performClick();
        Host.waitFor(() -> playerView.getVisibility() == View.VISIBLE);
        assertNotNull(playerView.getPlayer());
        // Returning to the stream builds a new player instead of reusing the first one.
        assertNotSame(first, playerView.getPlayer());
    }

    @Test
    public void anHtml5VideosFullScreenMovesIntoTheVideoLayoutAndBack() throws Exception {
        open(channels, 1);
        WebChromeClient chrome = shadowOf((WebView) view(R.id.webView)).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};

        // Entering HTML5 fullscreen moves the video view into videoLayout, hides nonVideoLayout
        // and sets FLAG_FULLSCREEN.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoLayout = view(R.id.videoLayout);
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertSame(videoLayout, video.getParent());
        assertEquals(View.INVISIBLE, view(R.id.nonVideoLayout).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Leaving fullscreen runs the callback, detaches the video and clears FLAG_FULLSCREEN.
        // FLAG_SECURE stays set.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(null, video.getParent());
        assertEquals(View.VISIBLE, view(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void backClosesTheStripThenTheCommentPanelThenLeaves() throws Exception {
        open(channels, 0);
        view(R.id.showCommentsBtn).performClick();
        assertEquals(View.VISIBLE, view(R.id.commentLayout).getVisibility());
        view(R.id.showChannelBtn).performClick();
        // Opening the strip closes the comment panel, and the next click shows the reverse. Only
        // one panel is open at a time.
        assertEquals(View.GONE, view(R.id.commentLayout).getVisibility());
        view(R.id.showCommentsBtn).performClick();
        assertEquals(View.GONE, view(R.id.channelRecycler).getVisibility());
        view(R.id.showChannelBtn).performClick();

        // Back closes the open strip first, then the comment panel, and only a third press
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.channelRecycler).getVisibility());
        assertTrue(!activity.isFinishing());
        view(R.id.showCommentsBtn).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.commentLayout).getVisibility());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commentsShowNewestFirstFollowLiveChangesAndASignedInUserSendsOne() throws Exception {
        // The author's user document that each comment's uid points to.
        write("users/u1", "fname", "Ann", "lname", "Fan", "isRegularUser", true);
        // Twelve comments with times 1 to 12, so "note 12" is the newest.
        for (int i = 1; i <= 12; i++) {
            write("Channels/Sport One/comments/c" + i, "time", (long) i, "description", "note " + i, "uid", "u1");
        }
        // The test starts on the web channel and switches to the stream, so the comments load
        // after a channel switch.
        open(channels, 1);
        view(R.id.showChannelBtn).performClick();
        stripRow(0).itemView.performClick();
        view(R.id.showCommentsBtn).performClick();
        // Newest comments come first, and the first page holds 10 rows.
        waitForComment(0, "note 12");
        assertEquals(View.GONE, view(R.id.noComment).getVisibility());
        waitForCount(10);

        ((TextView) view(R.id.commentEditTxt)).setText("hello");
        view(R.id.sendBtn).performClick();
        Host.waitFor(() -> true);
        // A send while signed out shows this toast.
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.com", "secret1");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        view(R.id.sendBtn).performClick();
        // A successful send empties the edit text, and the new comment appears at the top.
        assertEquals("", ((TextView) view(R.id.commentEditTxt)).getText().toString());
        waitForComment(0, "hello");
        List<DocumentSnapshot> mine = new ArrayList<>();
        firestore.collection("Channels/Sport One/comments").whereEqualTo("uid", uid).get()
                .addOnSuccessListener(s -> mine.addAll(s.getDocuments()));
        Host.waitFor(() -> mine.size() == 1);
        assertEquals("hello", mine.get(0).getString("description"));

        // Rewriting c12 changes its row in place, at position 1 just under "hello".
        write("Channels/Sport One/comments/c12", "time", 12L, "description", "note 12 edited", "uid", "u1");
        waitForComment(1, "note 12 edited");
        // Deleting c12 moves "note 11" up to position 1, leaving "hello" plus notes 11 down to 3,
        // which is 10 rows.
        firestore.collection("Channels/Sport One/comments").document("c12").delete();
        waitForComment(1, "note 11");
        waitForCount(10);

        waitForComment(9, "note 3");
        // The two oldest comments then appear at the end, making 12 rows with "note 1" last.
        waitForCount(12);
        waitForComment(11, "note 1");
    }

    private void waitForCount(int count) throws Exception {
        CommentRows.waitForCount(view(R.id.liveChatRecycler), count);
    }

    private void waitForComment(int position, String expected) throws Exception {
        CommentRows.waitForComment(view(R.id.liveChatRecycler), position, expected);
    }

    @Test
    public void withoutAChannelListItShowsTheErrorAndCloses() throws Exception {
        open(null, 0);
        assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commentsOfAChannelLeftBeforeTheyArriveStayOutOfTheNextOne() throws Exception {
        write("users/u1", "fname", "Ann", "lname", "Fan", "isRegularUser", true);
        for (int i = 1; i <= 3; i++) {
            write("Channels/Sport One/comments/c" + i, "time", (long) i, "description", "note " + i, "uid", "u1");
        }
        open(channels, 1);
        view(R.id.showChannelBtn).performClick();
        // Both rows are captured before any click, so the two clicks below follow each other
        // before either channel's comments arrive.
        View sportOne = stripRow(0).itemView;
        View webTwo = stripRow(1).itemView;
        sportOne.performClick();
        webTwo.performClick();
        Host.waitFor(() -> true);

        view(R.id.showCommentsBtn).performClick();
        // Comments fetched for the stream channel must not end up in the web channel's empty
        // comment panel.
        assertEquals(0, ((RecyclerView) view(R.id.liveChatRecycler)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.noComment).getVisibility());
    }

    @Test
    public void olderCommentsComeOnceThoughTheTopIsReachedAgainWhileTheyLoad() throws Exception {
        write("users/u1", "fname", "Ann", "lname", "Fan", "isRegularUser", true);
        // Twenty comments, so more than one older page can still be loaded after the first 10.
        for (int i = 1; i <= 20; i++) {
            write("Channels/Sport One/comments/c" + i, "time", (long) i, "description", "note " + i, "uid", "u1");
        }
        open(channels, 0);
        view(R.id.showCommentsBtn).performClick();
        waitForCount(10);
        RecyclerView list = view(R.id.liveChatRecycler);

        // Scrolling to the top, slightly down and back up reaches the top twice while older
        // comments are still loading.
        list.scrollBy(0, -100_000);
        list.scrollBy(0, 10);
        list.scrollBy(0, -10);
        Host.waitFor(() -> list.getAdapter().getItemCount() >= 15);
        Host.waitFor(() -> true);
        // Exactly five rows are added. The second arrival at the top neither repeats that page nor
        // loads a further one.
        assertEquals(15, list.getAdapter().getItemCount());
    }
}
