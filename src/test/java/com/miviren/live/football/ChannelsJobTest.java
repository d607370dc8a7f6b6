/*
 * Drives the Channels tab of MainActivity end to end under Robolectric. setUp points CampaignModel
 * at a LocalServer that serves the channel feed and the streams. Each test writes its Firestore
 * data, opens the tab through the bottom bar and picks a channel, then checks views, counters,
 * started intents and stored documents. The helpers poll through Host.waitFor, because feed
 * fetches, Firestore listeners and player callbacks finish asynchronously. Each test that opens
 * the tab builds its own activity, and tearDown runs it down and closes the server.
 */
package com.miviren.live.football;

import static com.miviren.live.football.testing.Colors.assertApart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.activities.FullScreenPlayer;
import com.miviren.live.football.activities.MainActivity;
import com.miviren.live.football.activities.UserListActivity;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.testing.CommentRows;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.LocalServer;
import com.miviren.live.football.testing.MediaStoreProvider;
import com.miviren.live.football.utils.YoutubeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Channels tab of MainActivity (LiveStreamFragment) for a target country. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsJobTest {

    /**
     * A minimal HLS media playlist listing one 10-second segment. Serving it at a stream path lets
     * the player start; a path with nothing served fails, as aFailingStream checks.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:10.0,\nseg0.ts\n";

    private LocalServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The fragment found by the Channels tag. view() searches only its views, so ids in the
     * activity's own layout, such as bottomNav, are looked up on activity instead.
     */
    private Fragment tab;
    private FirebaseFirestore firestore;

    @Before
    public void setUp() throws Exception {
        Host.start();
        firestore = FirebaseFirestore.getInstance();
        server = new LocalServer();
        // By default ads are off and every ad list is an empty JSON array. Tests that need ads
        // change these values before openChannelsTab.
        CampaignModel.setTARGET(true);
        CampaignModel.setFetchAds(false);
        CampaignModel.setVastLinks("[]");
        CampaignModel.setBANNERS("[]");
        CampaignModel.setDIALOG("[]");
        CampaignModel.setUID("admin");
        // The feed URL points at the local server. Until feed() puts a body there, the fetch fails
        // and the tab shows its error text.
        CampaignModel.setCHANNELS(server.url("/channels.json"));
    }

    @After
    public void tearDown() {
        // controller is still null if a test never opened the tab. Otherwise the activity is taken
        // down to onDestroy, so its cleanup runs before the next test builds a new one.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    /**
     * Replaces the feed body with a JSON array of the given entries: feed(a, b) serves "[a,b]" and
     * feed() serves "[]". It can be called again mid-test, and the next fetch sees the new list.
     */
    private String feed(String... entries) {
        return server.put("/channels.json", "[" + String.join(",", entries) + "]");
    }

    /**
     * Builds one feed entry as raw JSON with no escaping, so titles must not contain quotes.
     * stream_url and cover are absolute URLs on the local server.
     */
    private String channel(String key, String title, String path, int fullscreen) {
        return "{\"stream_key\":\"" + key + "\",\"title\":\"" + title + "\",\"stream_url\":\""
                + server.url(path) + "\",\"cover\":\"" + server.url("/cover.png") + "\",\"is_fullscreen\":" + fullscreen + "}";
    }

    /** MainActivity as Splash opens it, then the Channels cell of the bottom bar. */
    private void openChannelsTab() throws Exception {
        // setup() creates, starts and resumes the activity and makes it visible, as a launch
        // would. The waitFor then gives startup work a turn before the bottom bar is used.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.waitFor(() -> true);
        MeowBottomNavigation bottomNav = activity.findViewById(R.id.bottomNav);
        // Cell id 1 is the Channels tab. The click adds its fragment asynchronously, so the lookup
        // by the R.string.channel tag is polled until it succeeds.
        bottomNav.getCellById(1).performClick();
        Host.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.channel)) != null);
        tab = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.channel));
    }

    private <T extends View> T view(int id) {
        // Generic, so callers get the view type they assign to without a cast. requireView throws
        // if the fragment has no view yet.
        return tab.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits for the label to show the text; on time-out, fails showing what it has. */
    private void waitForText(int id, String expected) throws Exception {
        // If Host.waitFor gives up with an AssertionError, repeating the check with assertEquals
        // turns it into a failure that shows both the expected and the actual label text.
        try {
            Host.waitFor(() -> text(id).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, text(id));
        }
    }

    /** A commenter's profile: ChatAdapter deletes comments of users without one. */
    private void user(String uid, String name) {
        // fname and lname together make the shown name, as "Fan10 Fan" in
        // aChatRowReboundBeforeItsSenderArrivesShowsItsOwnSender.
        write("users/" + uid, map("fname", name, "lname", "Fan", "isRegularUser", true));
    }

    private RecyclerView channelList() {
        return view(R.id.channelRecycler);
    }

    private void pickChannel(int position) throws Exception {
        // A row may not be bound yet right after the list fills, so its holder is awaited first.
        // The pick counts as done once the player panel (dragLayout) is visible.
        Host.waitFor(() -> channelList().findViewHolderForAdapterPosition(position) != null);
        channelList().findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.waitFor(() -> view(R.id.dragLayout).getVisibility() == View.VISIBLE);
    }

    private String signIn() throws Exception {
        // Creates a fresh account rather than signing in to an existing one. Only the current user
        // appearing is awaited, not the create task itself.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.com", "secret1");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private void write(String path, Map<String, Object> data) {
        // set() replaces the whole document. The write is not awaited, so tests rely on the
        // listeners they check to pick it up later.
        firestore.document(path).set(data);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        // Takes alternating keys and values: map("time", 1L, "uid", "u1") gives {time=1, uid=u1}.
        // Keys must be Strings, and an odd number of arguments throws on the missing last value.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private DocumentSnapshot read(String path) throws Exception {
        // A one-element array lets the lambda store the snapshot. Only a success fills it, so a
        // failed read leaves null and the wait runs out.
        final DocumentSnapshot[] result = new DocumentSnapshot[1];
        firestore.document(path).get().addOnSuccessListener(s -> result[0] = s);
        Host.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void pickingAChannelPlaysItAndShowsItsCounters() throws Exception {
        // Only Sport One's playlist is served; the other two entries exist to be left out of the
        // list.
        server.put("/live/one.m3u8", PLAYLIST);
        // Three entries, but the list must show only Sport One. The second entry differs from it
        // by stream key (youtube) and the third by its title.
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1),
                channel("youtube", "Other Key", "/live/two.m3u8", 1),
                channel("othersource", "7Bet Promo", "/live/three.m3u8", 1));
        user("u1", "Ann");
        user("u2", "Bob");
        write("Channels/Sport One/likes/u1", map("time", 1L));
        write("Channels/Sport One/likes/u2", map("time", 2L));
        write("Channels/Sport One/comments/c1", map("time", 1L, "description", "hi", "uid", "u1"));
        openChannelsTab();

        // Waiting for the count also waits for the fetch; after it, noContent must be hidden.
        Host.waitFor(() -> channelList().getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, view(R.id.noContent).getVisibility());
        pickChannel(0);

        assertEquals("Sport One", text(R.id.channelName));
        // The selected bottom-bar cell's first child is its icon, and the icon's fill colour must
        // differ clearly from its background.
        ImageView cell = (ImageView) ((MeowBottomNavigation) activity.findViewById(R.id.bottomNav)).getCellById(1).getChildAt(0);
        assertApart(((GradientDrawable) cell.getBackground()).getColor().getDefaultColor(), ((GradientDrawable) cell.getDrawable()).getColor().getDefaultColor());
        view(R.id.channelName).performClick();
        // After the channel name is tapped, its right compound drawable (index 2 of left, top,
        // right, bottom) must differ clearly from white.
        assertApart(Color.WHITE, ((GradientDrawable) ((TextView) view(R.id.channelName)).getCompoundDrawables()[2]).getColor().getDefaultColor());
        PlayerView playerView = view(R.id.playerView);
        assertEquals(View.VISIBLE, playerView.getVisibility());
        assertNotNull(playerView.getPlayer());
        assertEquals(View.INVISIBLE, view(R.id.webView).getVisibility());
        // Opening the channel raises its views field in Firestore from none to 1. Counters use the
        // singular word for counts below 2, as in " 1 View", " 0 Like" and " 2 Likes".
        waitForText(R.id.viewCount, " 1 View");
        assertEquals(1L, read("Channels/Sport One").get("views"));
        waitForText(R.id.likeCount, " 2 Likes");
        waitForText(R.id.commentCount, " 1 Komentar");
        // A comment written after the tab opened must reach the counter, so the count follows
        // Firestore live and is not read once.
        write("Channels/Sport One/comments/c2", map("time", 2L, "description", "yo", "uid", "u2"));
        waitForText(R.id.commentCount, " 2 Komentar");

        // The first tap pauses and the second resumes, as seen in the player's playWhenReady.
        view(R.id.playBack).performClick();
        assertFalse(playerView.getPlayer().getPlayWhenReady());
        view(R.id.playBack).performClick();
        assertTrue(playerView.getPlayer().getPlayWhenReady());

        View bottomNav = activity.findViewById(R.id.bottomNav);
        YoutubeLayout panel = view(R.id.dragLayout);
        // One second of looper time lets the bottom bar's slide finish. While the panel is open,
        // the bar sits 500 pixels down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(500f, bottomNav.getTranslationY(), 0f);
        assertEquals(1f, panel.getBottomView().getAlpha(), 0f);
        // dropDown minimizes the panel: its bottom part fades to alpha 0 and the header shrinks to
        // half scale. Picking a channel again brings the bottom part back to full alpha.
        view(R.id.dropDown).performClick();
        drawFramesForASecond();
        assertEquals(0f, panel.getBottomView().getAlpha(), 0f);
        assertEquals(0.5f, panel.getHeaderView().getScaleX(), 0f);
        pickChannel(0);
        drawFramesForASecond();
        assertEquals(1f, panel.getBottomView().getAlpha(), 0f);
    }

    /** Robolectric draws no frames by itself; the panel's slide moves on each drawn frame. */
    private void drawFramesForASecond() {
        // 60 frames of 16 ms advance the looper by 960 ms and draw the whole window each time. The
        // bitmap takes the decor view's size, which must be non-zero, because createBitmap rejects
        // a zero width or height.
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    @Test
    public void afterSwitchingChannelsTheCountersFollowOnlyTheNewOne() throws Exception {
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1),
                channel("othersource", "Sport Two", "/live/two.m3u8", 1));
        openChannelsTab();
        pickChannel(0);
        // Both channels start without likes.
        waitForText(R.id.likeCount, " 0 Like");
        pickChannel(1);
        assertEquals("Sport Two", text(R.id.channelName));
        write("Channels/Sport Two/likes/u2", map("time", 2L));
        waitForText(R.id.likeCount, " 1 Like");

        // These two likes are on the channel no longer shown. The label must stay at Sport Two's "
        // 1 Like" and not switch to Sport One's count.
        write("Channels/Sport One/likes/u1", map("time", 1L));
        write("Channels/Sport One/likes/u3", map("time", 3L));
        Host.waitFor(() -> true);
        assertEquals(" 1 Like", text(R.id.likeCount));
    }

    @Test
    public void theFeedShowsFetchingThenNoChannelAndAnErrorThatRetriesOnTap() throws Exception {
        // No feed has been put yet, so the first fetch fails and noContent shows the error string.
        openChannelsTab();
        waitForText(R.id.noContent, activity.getString(R.string.error));

        // A feed whose only entry is left out gives the empty message, and tapping noContent
        // fetches again. The third step shows the list once a usable entry is served.
        feed(channel("youtube", "Other Key", "/live/two.m3u8", 1));
        view(R.id.noContent).performClick();
        waitForText(R.id.noContent, "No channel available for now...");

        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1));
        view(R.id.noContent).performClick();
        Host.waitFor(() -> channelList().getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, view(R.id.noContent).getVisibility());
    }

    @Test
    public void aWebChannelLoadsInTheWebViewAndFullScreenOpensThePlayerWithTheList() throws Exception {
        // The second entry's stream_url is an HTML page, so it loads in the web view while the
        // player stays invisible.
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 0),
                channel("othersource", "Web Two", "/page/two.html", 1));
        openChannelsTab();
        pickChannel(1);

        assertEquals(View.VISIBLE, view(R.id.webView).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.playerView).getVisibility());
        assertEquals(server.url("/page/two.html"), shadowOf((android.webkit.WebView) view(R.id.webView)).getLastLoadedUrl());

        // minimizeBtn opens FullScreenPlayer with the picked position (1) and the whole channel
        // list, so entry 1 of that list must be Web Two.
        view(R.id.minimizeBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(activity.getString(R.string.itemId), -1));
        @SuppressWarnings("unchecked")
        List<Channel> list = (List<Channel>) started.getSerializableExtra(activity.getString(R.string.exo_item_list));
        assertEquals("Web Two", list.get(1).getTitle());
    }

    @Test
    public void shareAsksForStorageThenSavesThePictureAndOpensTheChooserWithIt() throws Exception {
        // In place of Robolectric's own media provider, which needs SQLite (see MediaStoreProvider).
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        feed(channel("othersource", "Web Two", "/page/two.html", 1));
        openChannelsTab();
        pickChannel(0);

        view(R.id.shareTxtView).performClick();
        // The first share tap only asks for WRITE_EXTERNAL_STORAGE, with request code 0.
        // Robolectric records that request as an activity start with the permission action.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no dialog, so the grant is set on the application and the result is
        // delivered to the activity by hand; the activity answers with a toast.
        activity.onRequestPermissionsResult(0, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Successful! You can now save images.", ShadowToast.getTextOfLatestToast());

        // With the permission granted, the second tap saves the picture and opens a chooser that
        // wraps an ACTION_SEND whose EXTRA_STREAM points to it.
        view(R.id.shareTxtView).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] head = new byte[8];
        try (InputStream in = activity.getContentResolver().openInputStream(image)) {
            assertEquals(8, in.read(head));
        }
        // The first eight bytes must be the PNG file signature, which shows that real image data
        // was written behind the Uri.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
    }

    @Test
    public void likeAndUnlikeWriteAndDeleteTheUsersLikeAndALongPressListsTheLikers() throws Exception {
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1));
        String uid = signIn();
        openChannelsTab();
        pickChannel(0);
        waitForText(R.id.likeCount, " 0 Like");

        // A tap writes a like document keyed by the user's uid and fills the heart; a second tap
        // deletes it and restores the outline.
        view(R.id.likeCount).performClick();
        waitForText(R.id.likeCount, " 1 Like");
        assertTrue(read("Channels/Sport One/likes/" + uid).exists());
        assertEquals(R.drawable.ic_favorite_solid, heart());

        view(R.id.likeCount).performClick();
        waitForText(R.id.likeCount, " 0 Like");
        assertFalse(read("Channels/Sport One/likes/" + uid).exists());
        assertEquals(R.drawable.ic_favorite_stroke, heart());

        // A long press opens UserListActivity with the likes collection path as the itemId extra.
        view(R.id.likeCount).performLongClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Channels/Sport One/likes", started.getStringExtra(activity.getString(R.string.itemId)));
    }

    private int heart() {
        // The resource id of the like label's left compound drawable (index 0) tells the solid
        // heart from the outline.
        return shadowOf(((TextView) view(R.id.likeCount)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void signedOutTheLikeAndTheCommentAskForSignInAndWriteNothing() throws Exception {
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1));
        openChannelsTab();
        pickChannel(0);

        // No user is signed in. The toast is reset between taps, so the second check sees the
        // comment's own toast.
        view(R.id.likeCount).performClick();
        Host.waitFor(() -> true);
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((TextView) view(R.id.commentEditTxt)).setText("hello");
        view(R.id.sendBtn).performClick();
        Host.waitFor(() -> true);
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, firestoreSize("Channels/Sport One/likes"));
        assertEquals(0, firestoreSize("Channels/Sport One/comments"));
    }

    private int firestoreSize(String collection) throws Exception {
        // -1 means no answer yet, because 0 is a real size.
        final int[] size = {-1};
        firestore.collection(collection).get().addOnSuccessListener(s -> size[0] = s.size());
        Host.waitFor(() -> size[0] >= 0);
        return size[0];
    }

    @Test
    public void commentsShowNewestTenThenOlderPagesAndFollowLiveChanges() throws Exception {
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1));
        user("u1", "Ann");
        // Twelve comments with times 1 to 12. The chat shows the newest first, so its first page
        // holds notes 12 down to 3.
        for (int i = 1; i <= 12; i++) {
            write("Channels/Sport One/comments/c" + i, map("time", (long) i, "description", "note " + i, "uid", "u1"));
        }
        String uid = signIn();
        openChannelsTab();
        pickChannel(0);

        waitForComment(0, "note 12");
        waitForCount(10);

        ((TextView) view(R.id.commentEditTxt)).setText("  Hello there ");
        view(R.id.sendBtn).performClick();
        assertEquals("", text(R.id.commentEditTxt));
        waitForComment(0, "Hello there");
        Map<String, Object> stored = onlyCommentOf(uid);
        assertEquals("Hello there", stored.get("description"));
        assertTrue(stored.get("time") instanceof Long);

        // Editing c12 replaces its row in place. The new comment sits at position 0, so note 12 is
        // now at 1.
        write("Channels/Sport One/comments/c12", map("time", 12L, "description", "note 12 edited", "uid", "u1"));
        waitForComment(1, "note 12 edited");
        // Deleting c12 removes its row: 11 rows (Hello plus notes 12 to 3) drop to 10, leaving
        // note 11 at 1 and note 10 at 2.
        firestore.document("Channels/Sport One/comments/c12").delete();
        waitForCount(10);
        waitForComment(1, "note 11");
        waitForComment(2, "note 10");

        // The older page then adds notes 2 and 1: the 10 rows become 12, with note 1 last at
        // position 11.
        waitForComment(9, "note 3");
        waitForCount(12);
        waitForComment(11, "note 1");
    }

    private Map<String, Object> onlyCommentOf(String uid) throws Exception {
        final List<Map<String, Object>> found = new ArrayList<>();
        // A separate flag marks completion, because an empty result is also an answer. Exactly one
        // comment by this uid must exist.
        final boolean[] done = {false};
        firestore.collection("Channels/Sport One/comments").whereEqualTo("uid", uid).get().addOnSuccessListener(s -> {
            for (DocumentSnapshot d : s) found.add(d.getData());
            done[0] = true;
        });
        Host.waitFor(() -> done[0]);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private void waitForCount(int count) throws Exception {
        CommentRows.waitForCount(view(R.id.liveChatRecycler), count);
    }

    private void waitForComment(int position, String expected) throws Exception {
        CommentRows.waitForComment(view(R.id.liveChatRecycler), position, expected);
    }

    @Test
    public void anEmptyCommentSendsNothing() throws Exception {
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1));
        signIn();
        openChannelsTab();
        pickChannel(0);

        ((TextView) view(R.id.commentEditTxt)).setText("   ");
        // Text of only spaces counts as empty once trimmed: no document is written and no toast is
        // shown.
        view(R.id.sendBtn).performClick();
        Host.waitFor(() -> true);
        assertEquals(0, firestoreSize("Channels/Sport One/comments"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingStreamShowsItsErrorAndATapRetries() throws Exception {
        // Nothing is served at this stream path, so the load fails with a 404.
        feed(channel("othersource", "Sport One", "/live/missing.m3u8", 1));
        openChannelsTab();
        pickChannel(0);
        TextView log = view(R.id.logTxt);
        PlayerView playerView = view(R.id.playerView);
        // ExoPlayer retries a failed load after delays on the clock, which runs only as the looper is advanced.
        whileTheClockRuns(() -> log.getText().toString().equals("Response code: 404\n Tap here to retry."));
        // The failed player is kept to check that the retry builds a new one.
        Object failed = playerView.getPlayer();

        // The playlist is served before the tap, so the retried load succeeds and the log text is
        // cleared.
        server.put("/live/missing.m3u8", PLAYLIST);
        log.performClick();
        assertNotNull(playerView.getPlayer());
        assertNotSame(failed, playerView.getPlayer());
        Host.waitFor(() -> log.getText().length() == 0);
    }

    private static void whileTheClockRuns(java.util.function.BooleanSupplier condition) throws Exception {
        // Each round advances the main looper by 500 ms and sleeps 20 ms of real time so other
        // threads can deliver. 200 rounds give 100 s of looper time before the test fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) throw new AssertionError("condition not met in 100 s of the looper's clock");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    @Test
    public void reboundCardsCountOnlyTheirOwnChannelsAndAChannelWithoutViewsShowsNone() throws Exception {
        String[] entries = new String[8];
        // Eight channels are more than fit on the screen, so scrolling to the end and back makes
        // the top rows get recycled and bound again.
        for (int i = 0; i < 8; i++) entries[i] = channel("othersource", "Ch " + i, "/live/" + i + ".m3u8", 1);
        feed(entries);
        // Ch 0 gets a document with no views field, and its card must still show " 0 View".
        write("Channels/Ch 0", map("title", "Ch 0"));
        openChannelsTab();
        RecyclerView list = channelList();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 8);
        Host.waitFor(() -> { list.scrollBy(0, 200); return !list.canScrollVertically(1); });
        Host.waitFor(() -> { list.scrollBy(0, -200); return !list.canScrollVertically(-1); });

        // Comments arrive for Ch 2 to Ch 7 only, after the top rows were rebound. Cards 0 and 1
        // must keep " 0 Komentar", so a rebound card must not keep counting another channel's
        // comments.
        for (int i = 2; i < 8; i++) write("Channels/Ch " + i + "/comments/c1", map("time", 1L, "description", "hi", "uid", "u1"));
        Host.waitFor(() -> true);
        assertEquals(" 0 View", ((TextView) list.getChildAt(0).findViewById(R.id.viewsTxt)).getText().toString());
        assertEquals(" 0 Komentar", ((TextView) list.getChildAt(0).findViewById(R.id.commentTxt)).getText().toString());
        assertEquals(" 0 Komentar", ((TextView) list.getChildAt(1).findViewById(R.id.commentTxt)).getText().toString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp") // room for four cards
    public void eachChannelBannerOpensItsOwnRedirect() throws Exception {
        CampaignModel.setFetchAds(true);
        CampaignModel.setVastLinks("[{\"url\":\"https://example.org/vast.xml\"}]");
        CampaignModel.setBANNERS("[{\"url\":\"http://127.0.0.1:9/1.png\",\"redirect\":\"https://example.org/one\"},"
                + "{\"url\":\"http://127.0.0.1:9/2.png\",\"redirect\":\"https://example.org/two\"}]");
        String[] entries = new String[4];
        for (int i = 0; i < 4; i++) entries[i] = channel("othersource", "Ch " + i, "/live/" + i + ".m3u8", 1);
        feed(entries);
        openChannelsTab();
        Host.waitFor(() -> channelList().findViewHolderForAdapterPosition(3) != null);

        // Card 0 must open the first banner's redirect and card 3 the second banner's.
        channelList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.banner_image).performClick();
        assertEquals("https://example.org/one", shadowOf(activity).getNextStartedActivity().getDataString());
        channelList().findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.banner_image).performClick();
        assertEquals("https://example.org/two", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aChatRowReboundBeforeItsSenderArrivesShowsItsOwnSender() throws Exception {
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1));
        // Ten commenters, each with a profile named "FanN Fan" and one comment of their own.
        for (int i = 1; i <= 10; i++) {
            user("u" + i, "Fan" + i);
            write("Channels/Sport One/comments/c" + i, map("time", (long) i, "description", "note " + i, "uid", "u" + i));
        }
        openChannelsTab();
        pickChannel(0);
        waitForComment(0, "note 10");
        RecyclerView chat = view(R.id.liveChatRecycler);

        // Scrolling to the top and back rebinds row 0. The row must show the sender of its own
        // comment, "Fan10 Fan", and not a name fetched for an earlier binding.
        chat.scrollBy(0, -100_000);
        chat.scrollBy(0, 100_000);
        Host.waitFor(() -> true);
        assertEquals("Fan10 Fan", ((TextView) chat.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void shareBeforeAndroid10OpensTheChooserWithTheSavedPicture() throws Exception {
        feed(channel("othersource", "Web Two", "/page/two.html", 1));
        openChannelsTab();
        pickChannel(0);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Android 9 with the app's target SDK: a file: Uri handed to another app throws, as on the device;
        // Robolectric records the chooser before that, so the crash report tells.
        int sdk = Build.VERSION.SDK_INT;
        // The share runs as on Android 9, with StrictMode set to throw when a file: Uri leaves the
        // app. The finally block restores SDK_INT and StrictMode for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        try {
            view(R.id.shareTxtView).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }

        // No Crashlytics log entries means the share raised nothing. The chooser's stream must
        // then open and start with the PNG signature.
        assertEquals(List.of(), ShadowLog.getLogsForTag("Crashlytics"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri image = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] head = new byte[4];
        try (InputStream in = activity.getContentResolver().openInputStream(image)) {
            assertEquals(4, in.read(head));
        }
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void chatPagesComeOnceAndOnlyForTheChannelShown() throws Exception {
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1), channel("othersource", "Sport Two", "/live/two.m3u8", 1));
        user("u1", "Ann");
        for (int i = 1; i <= 20; i++) {
            write("Channels/Sport One/comments/c" + i, map("time", (long) i, "description", "note " + i, "uid", "u1"));
        }
        openChannelsTab();
        Host.waitFor(() -> channelList().findViewHolderForAdapterPosition(1) != null);
        // Both rows are tapped without waiting in between. The chat must stay empty: Sport Two has
        // no comments, and Sport One's comments must not arrive once another channel is shown.
        channelList().findViewHolderForAdapterPosition(0).itemView.performClick();
        channelList().findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.waitFor(() -> true);
        RecyclerView chat = view(R.id.liveChatRecycler);
        assertEquals(0, chat.getAdapter().getItemCount());

        // Picking Sport One properly loads 10 of its 20 comments. Scrolling to the top and
        // jittering across it asks for older comments more than once.
        pickChannel(0);
        waitForCount(10);
        chat.scrollBy(0, -100_000);
        chat.scrollBy(0, 10);
        chat.scrollBy(0, -10);
        // After the count reaches 15, one more waitFor lets any repeated request land, and the
        // count must stay exactly 15.
        Host.waitFor(() -> chat.getAdapter().getItemCount() >= 15);
        Host.waitFor(() -> true);
        assertEquals(15, chat.getAdapter().getItemCount());
    }

    @Test
    public void withAdsOnButNoVastLinkTheTabStillOpensAndPlays() throws Exception {
        // fetchAds is on, but the VAST list is still the empty array from setUp. The tab must
        // still open and the channel must still get a player.
        CampaignModel.setFetchAds(true);
        feed(channel("othersource", "Sport One", "/live/one.m3u8", 1));
        openChannelsTab();
        pickChannel(0);
        assertNotNull(((PlayerView) view(R.id.playerView)).getPlayer());
    }
}
