/*
 * Robolectric tests drive the Home tab of MainActivity against Firestore and a LocalServer that
 * serves the channel feed and images. Each test writes posts and user profiles into Firestore and
 * puts a JSON feed at /channels.json. It sets CampaignModel's static fields through campaign,
 * calls open, then polls views with Host.waitFor until the expected state appears. The shown
 * channels are split between the header ViewPager, which gets the first five, and the channel
 * RecyclerView, which gets the rest. Announcements by the ADMIN uid fill the post RecyclerView
 * newest first, in pages of five. Started activities are read by popping intents with nextStarted,
 * so each tap is matched by one call.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.activities.FullPostViewActivity;
import com.miviren.live.football.activities.FullScreenPlayer;
import com.miviren.live.football.activities.MainActivity;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Home tab of MainActivity — announcements, the channel feed and banners. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    /**
     * Uid of the announcing account: campaign stores it as CampaignModel's UID, and the tests
     * expect only posts whose uid equals it to appear as announcements, never those by "fan-uid".
     */
    private static final String ADMIN = "admin-uid";

    /**
     * Serves the channel feed and post images; bodies are registered with put, addressed with url,
     * and the server is closed after every test.
     */
    private LocalServer server;
    /**
     * Set by open; assertPlayerOn reads resource strings through it, so a test must open the
     * activity before using that helper.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new LocalServer();
        // Ads are off, there are no banners, and the feed URL points at the local server. No body
        // is put for /channels.json here, which the failed-feed test needs in order to see an
        // error, so every other test puts its own feed before open.
        campaign(false, new JSONArray(), server.url("/channels.json"));
        Map<String, Object> admin = new HashMap<>();
        admin.put("fname", "Club");
        admin.put("lname", "Admin");
        // The admin profile supplies the card's author name: fname and lname joined give "Club
        // Admin"; a later test deletes this document to see the cards vanish.
        FirebaseFirestore.getInstance().collection("users").document(ADMIN).set(admin);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void homeShowsTheAdminsAnnouncementsAndTheChannelFeed() throws Exception {
        // Times 1000, 3000 and 2000 are written out of order; the cards must come back sorted by
        // time descending: p2, p3, p1.
        post("p1", 1000, ADMIN, "Kick-off moved");
        post("p2", 3000, ADMIN, "Final tonight");
        post("p3", 2000, ADMIN, "New season");
        post("p4", 4000, "fan-uid", "Not an announcement");
        // The feed has ten entries: Channel 1 and 2, two extra entries after Channel 2 (the second
        // with is_fullscreen 0), Channel 3 to 7, and one with stream_key youtube. The asserts
        // expect those three extra entries to be left out, leaving seven.
        JSONArray feed = new JSONArray();
        for (int i = 1; i <= 7; i++) {
            feed.put(channel("Channel " + i, "othersource", 1));
            if (i == 2) {
                feed.put(channel("Sports 7Bet", "othersource", 1)).put(channel("Hidden", "othersource", 0));
            }
        }
        feed.put(channel("Elsewhere", "youtube", 1));
        server.put("/channels.json", feed.toString());

        open();

        ViewPager pager = activity.findViewById(R.id.headerPager);
        RecyclerView channelRow = activity.findViewById(R.id.channelRecycler);
        // Waits until the pager has an adapter and the row has two laid-out children, Channel 6
        // and Channel 7.
        Host.waitFor(() -> pager.getAdapter() != null && channelRow.getChildCount() == 2);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Of the seven kept channels, the first five become pager pages, each with one dot in
        // linear_dot, and the remaining two go to the row.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.linear_dot)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.channelProgress).getVisibility());
        assertEquals("Channel 6", text(channelRow.getChildAt(0), R.id.channelName));
        assertEquals("Channel 7", text(channelRow.getChildAt(1), R.id.channelName));

        RecyclerView postRow = activity.findViewById(R.id.postRecycler);
        // Cards load asynchronously, so the first card is polled until it holds the newest admin
        // post, p2 at time 3000.
        Host.waitFor(() -> postRow.getChildCount() > 0 && "Final tonight".equals(text(postRow.getChildAt(0), R.id.descriptionTxt)));
        // Three, not four: the fan-uid post is excluded.
        assertEquals(3, postRow.getAdapter().getItemCount());
        assertEquals("Club Admin", text(postRow.getChildAt(0), R.id.userName));
        assertEquals("New season", text(postRow.getChildAt(1), R.id.descriptionTxt));
        assertEquals(View.GONE, activity.findViewById(R.id.noAnnouncement).getVisibility());

        // Each click that starts an activity is followed by one nextStarted, which pops that
        // click's intent.
        postRow.getChildAt(0).performClick();
        Intent full = nextStarted();
        assertEquals(FullPostViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("p2", full.getStringExtra("itemId"));

        channelRow.getChildAt(1).performClick();
        // The row passes only its own two channels, with the tapped index 1, not the whole feed.
        assertPlayerOn(nextStarted(), 1, "Channel 6", "Channel 7");

        // Child 0 of the pager is not assumed to be page 0, so the page index is read back from
        // the intent's itemId and matched against the page title. For example, index 2 must show
        // "Channel 3".
        View page = pager.getChildAt(0);
        page.findViewById(R.id.watchBtn).performClick();
        Intent player = nextStarted();
        int pageIndex = player.getIntExtra("itemId", -1);
        assertEquals(text(page, R.id.titleHead), "Channel " + (pageIndex + 1));
        assertPlayerOn(player, pageIndex, "Channel 1", "Channel 2", "Channel 3", "Channel 4", "Channel 5");
    }

    @Test
    public void headerPagerTurnsByItselfAndItsDotFollowsUntilHomeIsLeft() throws Exception {
        // Exactly five channels, so turning wraps: from page 4 the next page is (4 + 1) % 5 = 0.
        JSONArray feed = new JSONArray();
        for (int i = 1; i <= 5; i++) {
            feed.put(channel("Channel " + i, "othersource", 1));
        }
        server.put("/channels.json", feed.toString());
        open();

        ViewPager pager = activity.findViewById(R.id.headerPager);
        Host.waitFor(() -> pager.getAdapter() != null);
        int first = pager.getCurrentItem();
        Host.waitFor(() -> pager.getCurrentItem() == (first + 1) % 5);
        ViewGroup dots = activity.findViewById(R.id.linear_dot);
        int white = activity.getResources().getColor(android.R.color.white);
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Only the dot at the current page is white; every other dot must have a different
            // text colour.
            assertEquals(i == pager.getCurrentItem(), ((TextView) dots.getChildAt(i)).getCurrentTextColor() == white);
        }

        ((MeowBottomNavigation) activity.findViewById(R.id.bottomNav)).getCellById(2).performClick();
        // Switching to bottom-nav cell 2 and pressing back rebuilds Home, so the wait ends once
        // findViewById returns a ViewPager other than the one held in pager.
        Host.waitFor(() -> true);
        activity.onBackPressed();
        Host.waitFor(() -> activity.findViewById(R.id.headerPager) != pager);
        int left = pager.getCurrentItem();
        // For six seconds the pager of the Home that was left must keep its page, which shows its
        // automatic turning stopped.
        long end = System.currentTimeMillis() + 6000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("the pager of the home that was left stands still", left, pager.getCurrentItem());
    }

    @Test
    public void scrollingToTheEndOfTheAnnouncementsLoadsFiveMore() throws Exception {
        // Twelve admin posts at times 1000 to 12000, so Announcement 12 is newest and Announcement
        // 1 oldest.
        for (int i = 1; i <= 12; i++) {
            post("p" + i, i * 1000L, ADMIN, "Announcement " + i);
        }
        server.put("/channels.json", "[]");
        open();

        RecyclerView postRow = activity.findViewById(R.id.postRecycler);
        // Pages of five: 5 after open, 10 after the first scroll to the end, and 12 after the
        // second, since only two remain.
        Host.waitFor(() -> postRow.getAdapter().getItemCount() == 5);
        scrollToEnd(postRow);
        Host.waitFor(() -> postRow.getAdapter().getItemCount() == 10);
        scrollToEnd(postRow);
        Host.waitFor(() -> postRow.getAdapter().getItemCount() == 12);
        scrollToEnd(postRow);
        // A third scroll adds nothing; the last laid-out card must be the oldest post.
        Host.waitFor(() -> "Announcement 1".equals(text(lastChild(postRow), R.id.descriptionTxt)));
        postRow.scrollToPosition(5);
        // Position 5 in newest-first order holds announcement 12 - 5 = 7, which checks that the
        // pages were appended in order.
        Host.waitFor(() -> "Announcement 7".equals(descriptionAt(postRow, 5)));
    }

    @Test
    public void announcementsFollowLiveAdditionsChangesAndRemovals() throws Exception {
        post("p1", 1000, ADMIN, "Kick-off moved");
        post("p2", 2000, ADMIN, "Final tonight");
        server.put("/channels.json", "[]");
        open();
        RecyclerView postRow = activity.findViewById(R.id.postRecycler);
        waitForCards(postRow, "Final tonight", "Kick-off moved");

        // Added after open: the admin post must enter at the top, while the fan post must not
        // appear at all.
        post("p3", 3000, ADMIN, "Derby on Sunday");
        post("p4", 4000, "fan-uid", "Not an announcement");
        waitForCards(postRow, "Derby on Sunday", "Final tonight");
        assertEquals(3, postRow.getAdapter().getItemCount());

        // Rewriting p2 with the same time changes its text in place, and it keeps second place.
        post("p2", 2000, ADMIN, "Final tomorrow");
        waitForCards(postRow, "Derby on Sunday", "Final tomorrow");

        // Deleting p3 drops its card, and p2 and p1 move up.
        FirebaseFirestore.getInstance().collection("posts").document("p3").delete();
        waitForCards(postRow, "Final tomorrow", "Kick-off moved");
        assertEquals(2, postRow.getAdapter().getItemCount());
    }

    @Test
    public void withNothingToShowTheHomeSaysSo() throws Exception {
        // Only a fan post and an empty feed, so both empty-state labels must show and both
        // progress views must be gone.
        post("p1", 1000, "fan-uid", "Not an announcement");
        server.put("/channels.json", "[]");
        open();

        TextView noAnnouncement = activity.findViewById(R.id.noAnnouncement);
        TextView noChannel = activity.findViewById(R.id.noChannel);
        Host.waitFor(() -> noAnnouncement.getVisibility() == View.VISIBLE && noChannel.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_channel), noChannel.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.channelProgress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.postProgress).getVisibility());
    }

    @Test
    public void outsideTheTargetCountriesNoChannelIsFetched() throws Exception {
        server.put("/channels.json", new JSONArray().put(channel("Channel 1", "othersource", 1)).toString());
        // TARGET is set false after setUp's campaign call; the feed is on the server, yet the row
        // must stay empty and the pager hidden.
        CampaignModel.setTARGET(false);
        open();

        TextView noChannel = activity.findViewById(R.id.noChannel);
        // Checked without waiting: the label must already show once open returns.
        assertEquals(View.VISIBLE, noChannel.getVisibility());
        assertEquals(activity.getString(R.string.no_channel), noChannel.getText().toString());
        // Waiting for the post progress view to hide gives pending work time to run before the
        // empty channel row is checked.
        Host.waitFor(() -> activity.findViewById(R.id.postProgress).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.channelRecycler)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.headerPager).getVisibility());
    }

    @Test
    public void aFailedFeedShowsTheErrorAndATapRetries() throws Exception {
        // No body was put for /channels.json, so the feed fails and noChannel shows the error
        // string.
        open();

        TextView noChannel = activity.findViewById(R.id.noChannel);
        Host.waitFor(() -> noChannel.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error), noChannel.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.channelProgress).getVisibility());

        JSONArray feed = new JSONArray();
        for (int i = 1; i <= 7; i++) {
            feed.put(channel("Channel " + i, "othersource", 1));
        }
        server.put("/channels.json", feed.toString());
        // Tapping the error label fetches again; with seven channels, the row then binds its two.
        noChannel.performClick();
        RecyclerView channelRow = activity.findViewById(R.id.channelRecycler);
        Host.waitFor(() -> channelRow.getChildCount() == 2);
        assertEquals(View.GONE, noChannel.getVisibility());
    }

    @Test
    public void bannersTurnEveryTwentySecondsAndATapOpensTheRedirect() throws Exception {
        // Two banners served by the local server, each with its own redirect, with fetchAds set
        // true.
        JSONArray banners = new JSONArray()
                .put(new JSONObject().put("url", server.url("/b1.png")).put("redirect", "https://example.org/one"))
                .put(new JSONObject().put("url", server.url("/b2.png")).put("redirect", "https://example.org/two"));
        campaign(true, banners, server.url("/channels.json"));
        server.put("/channels.json", "[]");
        open();

        View banner = activity.findViewById(R.id.bannerMain);
        Host.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(Uri.parse("https://example.org/one"), tapBanner(banner));

        long end = System.currentTimeMillis() + 25000;
        // Polls every half second for up to 25 seconds until a tap opens the second redirect,
        // leaving room beyond the twenty-second turn. Each tap consumes its intent through
        // nextStarted.
        while (System.currentTimeMillis() < end && Uri.parse("https://example.org/one").equals(tapBanner(banner))) {
            Thread.sleep(500);
        }
        assertEquals(Uri.parse("https://example.org/two"), tapBanner(banner));
    }

    /** Sets CampaignModel the way Splash copies Remote Config into it (a target-country user). */
    private static void campaign(boolean ads, JSONArray banners, String channels) throws Exception {
        CampaignModel.setBANNERS(banners.toString());
        // One VAST link and an empty dialog list; the no-VAST test overrides the links with "[]"
        // after calling this.
        CampaignModel.setVastLinks(new JSONArray().put(new JSONObject().put("url", "https://example.org/vast.xml")).toString());
        CampaignModel.setDIALOG(new JSONArray().toString());
        CampaignModel.setFetchAds(ads);
        CampaignModel.setCHANNELS(channels);
        CampaignModel.setUID(ADMIN);
        // This always sets TARGET true, so a test that wants a non-target user sets it false after
        // calling campaign.
        CampaignModel.setTARGET(true);
    }

    private void open() throws Exception {
        // setup drives the activity through to resumed and visible; idling the main looper then
        // runs the work posted during startup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void post(String id, long time, String uid, String description) {
        Map<String, Object> data = new HashMap<>();
        data.put("time", time);
        data.put("uid", uid);
        data.put("description", description);
        // Each post's image is served under its own id on the local server, e.g. /p2.png.
        data.put("image", server.url("/" + id + ".png"));
        FirebaseFirestore.getInstance().collection("posts").document(id).set(data);
    }

    private static JSONObject channel(String title, String key, int fullscreen) throws Exception {
        // stream_url is built from the title with spaces turned into underscores: "Channel 6"
        // gives a URL ending in Channel_6.m3u8.
        return new JSONObject().put("title", title).put("stream_key", key).put("is_fullscreen", fullscreen)
                .put("stream_url", "https://example.org/" + title.replace(' ', '_') + ".m3u8")
                .put("cover", "https://example.org/cover.png");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The description on the card at an adapter position, or null while that card is not laid out. */
    private static String descriptionAt(RecyclerView row, int position) {
        RecyclerView.ViewHolder holder = row.findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, R.id.descriptionTxt);
    }

    /** Scrolls the row to its start and waits until its first cards show these descriptions, in order. */
    private static void waitForCards(RecyclerView row, String... descriptions) throws InterruptedException {
        // Scrolling to position 0 first lays out the leading cards, so descriptionAt can read
        // them.
        row.scrollToPosition(0);
        List<String> expected = java.util.Arrays.asList(descriptions);
        List<String> shown = new ArrayList<>();
        try {
            Host.waitFor(() -> {
                // shown is refilled on every poll, so after a timeout it holds the latest attempt.
                shown.clear();
                for (int i = 0; i < descriptions.length; i++) {
                    shown.add(descriptionAt(row, i));
                }
                return shown.equals(expected);
            });
        } catch (AssertionError e) {
            // When the wait gives up with an AssertionError, this comparison fails with the
            // expected list shown beside the last one read.
            assertEquals(expected, shown);
        }
    }

    private static View lastChild(RecyclerView row) {
        return row.getChildAt(row.getChildCount() - 1);
    }

    private static void scrollToEnd(RecyclerView row) {
        // The post row scrolls horizontally; 100000 px goes past any width, and idling lets the
        // loading that reaching the end sets off run.
        row.scrollBy(100000, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        // Pops the next intent recorded by the application shadow, so each started activity is
        // read once; none left fails the test.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private Uri tapBanner(View banner) {
        // Idling first runs any banner change already posted before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        banner.performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @SuppressWarnings("unchecked")
    private void assertPlayerOn(Intent intent, int position, String... titles) {
        assertEquals(FullScreenPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("itemId", -1));
        List<String> shown = new ArrayList<>();
        // The channel list travels as a Serializable extra under the key from
        // R.string.exo_item_list; the titles are compared in order.
        for (Channel channel : (List<Channel>) intent.getSerializableExtra(activity.getString(R.string.exo_item_list))) {
            shown.add(channel.getTitle());
        }
        assertEquals(java.util.Arrays.asList(titles), shown);
        // The project_id extra must be present and empty; a missing extra would make isEmpty throw
        // a NullPointerException.
        assertTrue(intent.getStringExtra(activity.getString(R.string.project_id)).isEmpty());
    }

    @Test
    public void withAdsOnButNoVastLinkTheChannelsStillShowAndPlay() throws Exception {
        JSONArray feed = new JSONArray();
        for (int i = 1; i <= 7; i++) {
            feed.put(channel("Channel " + i, "othersource", 1));
        }
        server.put("/channels.json", feed.toString());
        // campaign runs after the feed is put and sets fetchAds and TARGET true; the next line
        // empties the VAST list.
        campaign(true, new JSONArray(), server.url("/channels.json"));
        CampaignModel.setVastLinks("[]");
        open();

        ViewPager pager = activity.findViewById(R.id.headerPager);
        RecyclerView channelRow = activity.findViewById(R.id.channelRecycler);
        Host.waitFor(() -> pager.getAdapter() != null && channelRow.getChildCount() == 2);
        channelRow.getChildAt(1).performClick();
        // The row still opens the player with its own channels, and the pager's watch button
        // starts one with an empty project_id.
        assertPlayerOn(nextStarted(), 1, "Channel 6", "Channel 7");
        pager.getChildAt(0).findViewById(R.id.watchBtn).performClick();
        assertTrue(nextStarted().getStringExtra(activity.getString(R.string.project_id)).isEmpty());
    }

    @Test
    public void announcementsWhoseAuthorIsGoneAreDropped() throws Exception {
        // The admin profile is removed before any post is read, and the test expects zero cards
        // once postProgress hides.
        FirebaseFirestore.getInstance().collection("users").document(ADMIN).delete();
        post("p1", 1000, ADMIN, "Kick-off moved");
        post("p2", 2000, ADMIN, "Final tonight");
        server.put("/channels.json", "[]");
        open();

        RecyclerView postRow = activity.findViewById(R.id.postRecycler);
        Host.waitFor(() -> activity.findViewById(R.id.postProgress).getVisibility() == View.GONE
                && postRow.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aCardReboundBeforeItsAuthorArrivesShowsItsOwnAnnouncement() throws Exception {
        for (int i = 1; i <= 12; i++) {
            post("p" + i, i * 1000L, ADMIN, "Announcement " + i);
        }
        server.put("/channels.json", "[]");
        open();
        RecyclerView postRow = activity.findViewById(R.id.postRecycler);
        // The first two cards hold the newest posts before another page is loaded.
        waitForCards(postRow, "Announcement 12", "Announcement 11");
        scrollToEnd(postRow);

        // Scrolling to the end and back with no idle in between rebinds the first cards before
        // queued main-thread work runs. After idling, positions 0 and 1 must still show their own
        // announcements.
        postRow.scrollBy(100000, 0);
        postRow.scrollBy(-100000, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Announcement 12", descriptionAt(postRow, 0));
        assertEquals("Announcement 11", descriptionAt(postRow, 1));
    }
}
