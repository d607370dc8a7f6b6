/*
 * Exercises MainActivity's main screen under Robolectric: the bottom-navigation tabs and header
 * links, the toolbar's user and menu actions, and sign-in with Firebase Auth and presence in the
 * Realtime Database. It also covers the EventBus status events that drive the publishing banner
 * and bottom bar, and the campaign ad overlay. setUp resets CampaignModel through campaign, and
 * tests that need other values call campaign again before start builds a fresh activity.
 * Background work is awaited with Host.waitFor or settle, while timed UI changes are advanced with
 * the main looper's idleFor. valueAt reads database nodes through a short-lived value listener,
 * and signUp creates and signs in the user that several tests share.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.miviren.live.football.activities.CreatePostActivity;
import com.miviren.live.football.activities.MainActivity;
import com.miviren.live.football.activities.Profile;
import com.miviren.live.football.fragments.LiveScoreFragment;
import com.miviren.live.football.fragments.LiveStreamFragment;
import com.miviren.live.football.fragments.PostFeedFragment;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.SessionUpdateStatus;
import com.miviren.live.football.models.UpdateMainActivityView;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.LocalServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        // No target country, ads off and no dialog links are the defaults most tests assume; with
        // them, for example, the bottom bar has three cells.
        campaign(false, false, "[]");
    }

    @Test
    public void liveScoreTabOpensAboveHomeAndBackReturnsHome() throws Exception {
        MainActivity activity = start().get();
        MeowBottomNavigation bottomNav = activity.findViewById(R.id.bottomNav);

        // Cell id 2 is expected to add the LiveScoreFragment under the tag "Live Score", set the
        // title bar text to match and show the up arrow.
        bottomNav.getCellById(2).performClick();
        Host.waitFor(() -> tab(activity, "Live Score") instanceof LiveScoreFragment);
        assertEquals("Live Score", ((TextView) activity.findViewById(R.id.titleBar)).getText().toString());
        assertTrue(activity.findViewById(R.id.titleBar).isShown());
        assertUpArrow(activity, true);

        // Back removes the fragment, brings back the home title image and clears the
        // DISPLAY_HOME_AS_UP flag.
        activity.onBackPressed();
        Host.waitFor(() -> tab(activity, "Live Score") == null);
        assertTrue(activity.findViewById(R.id.titleImage).isShown());
        assertUpArrow(activity, false);
    }

    @Test
    public void headerLinksSwitchTabsOnlyToTabsThatExistAndTheUpArrowReturnsHome() throws Exception {
        MainActivity activity = start().get();
        MeowBottomNavigation bottomNav = activity.findViewById(R.id.bottomNav);
        // Without a target country the bar has three children; the ad overlay test expects four
        // when target is true.
        assertEquals("Home, Live score and Social only: no target country", 3, bottomNav.getChildCount());

        // With target false the channel header must add nothing to the back stack, which is
        // checked only after settle has given background work a second.
        activity.findViewById(R.id.channelHeader).performClick();
        settle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.findViewById(R.id.announcementHeader).performClick();
        Host.waitFor(() -> tab(activity, "Community") instanceof PostFeedFragment);
        assertEquals("Community", ((TextView) activity.findViewById(R.id.titleBar)).getText().toString());

        // android.R.id.home is the up arrow, and clicking it must remove the Community fragment
        // just as back does.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.waitFor(() -> tab(activity, "Community") == null);
        assertTrue(activity.findViewById(R.id.titleImage).isShown());

        // A second activity is built after target is turned on, and now the same header opens the
        // Live Channels fragment.
        campaign(true, false, "[]");
        MainActivity targeted = start().get();
        targeted.findViewById(R.id.channelHeader).performClick();
        Host.waitFor(() -> tab(targeted, "Live Channels") instanceof LiveStreamFragment);
    }

    @Test
    public void userIconOpensProfile() throws Exception {
        MainActivity activity = start().get();
        // Tapping the user icon must start Profile, whether or not anyone is signed in.
        toolbarAction(activity, R.id.user_icon);
        assertEquals(Profile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestMenuAsksToSignInAndSignInOpensProfile() throws Exception {
        MainActivity activity = start().get();

        AlertDialog menu = openMenu(activity);
        assertEquals("Create post", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Sign in", menu.getListView().getAdapter().getItem(1).toString());
        // For a guest, item 0 only shows a toast and starts nothing, while item 1, "Sign in",
        // starts Profile.
        clickItem(menu, 0);
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // openMenu returns the latest dialog, so each choice is made on a freshly opened menu.
        clickItem(openMenu(activity), 1);
        assertEquals(Profile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailUserCreatesPost() throws Exception {
        // The user is signed in before the activity starts, so the menu is built for a signed-in
        // user.
        String uid = signUp();
        MainActivity activity = start().get();

        // For a signed-in user, item 0 starts CreatePostActivity with action "post" and the user's
        // uid in the extra user_id.
        clickItem(openMenu(activity), 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("post", started.getAction());
        assertEquals(uid, started.getStringExtra("user_id"));
    }

    @Test
    public void signOutMarksUserAbsentSignsOutAndTellsTheApp() throws Exception {
        String uid = signUp();
        MainActivity activity = start().get();
        // Waiting until presence reads true makes sure the later false value was written by the
        // sign-out, not merely never set.
        Host.waitFor(() -> Boolean.TRUE.equals(valueAt("users/" + uid + "/presence")));
        // Registered only now, so the recorded list holds just the events caused by the sign-out.
        Sessions sessions = new Sessions();
        EventBus.getDefault().register(sessions);

        AlertDialog menu = openMenu(activity);
        assertEquals("Sign out", menu.getListView().getAdapter().getItem(1).toString());
        // Signing out must clear the current user, set presence to false, post one
        // SessionUpdateStatus with userExist false and show a toast, after which the menu offers
        // "Sign in" again.
        clickItem(menu, 1);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(Boolean.FALSE, valueAt("users/" + uid + "/presence"));
        assertEquals("[false]", sessions.seen.toString());
        assertEquals("Signed out!", ShadowToast.getTextOfLatestToast());
        assertEquals("Sign in", openMenu(activity).getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void signedInUserIsPresentWhileTheScreenLives() throws Exception {
        String uid = signUp();
        ActivityController<MainActivity> controller = start();

        // The user node holds presence and time. time is compared with the wall clock within 60
        // seconds because it is expected to hold epoch milliseconds written at start-up.
        Host.waitFor(() -> valueAt("users/" + uid) != null);
        Map<?, ?> node = (Map<?, ?>) valueAt("users/" + uid);
        assertEquals(Boolean.TRUE, node.get("presence"));
        assertTrue(Math.abs(System.currentTimeMillis() - (Long) node.get("time")) < 60000);

        // Destroying the activity must set presence back to false.
        controller.pause().stop().destroy();
        assertEquals(Boolean.FALSE, valueAt("users/" + uid + "/presence"));

        // A closed screen no longer marks a later sign-in as present.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret1");
        // Presence still false after the new sign-in shows that the destroyed activity left
        // nothing behind that marks users present.
        Host.waitFor(() -> true);
        assertEquals(Boolean.FALSE, valueAt("users/" + uid + "/presence"));
    }

    @Test
    public void statusBannerAndBottomBarFollowTheStatusCodes() throws Exception {
        MainActivity activity = start().get();
        TextView banner = activity.findViewById(R.id.progressStatus);
        View bottomNav = activity.findViewById(R.id.bottomNav);

        // Status 0 shows "Publishing..." and keeps it on screen, here for two seconds of looper
        // time, until an outcome arrives.
        EventBus.getDefault().post(new UpdateMainActivityView(0));
        assertEquals("Publishing...", banner.getText().toString());
        assertTrue(banner.isShown());
        idleFor(2000);
        assertTrue("publishing stays until the outcome", banner.isShown());

        // Status 1 shows the success text and status 2 the failure text; each hides the banner
        // again within 1.1 seconds.
        for (int status = 1; status <= 2; status++) {
            EventBus.getDefault().post(new UpdateMainActivityView(status));
            assertEquals(status == 1 ? "Publishing Success!" : "Publishing Failed!", banner.getText().toString());
            assertTrue(banner.isShown());
            idleFor(1100);
            assertFalse(banner.isShown());
        }

        // Status 3 slides the bottom bar down by 500 px and status 4 slides it back to 0. Each
        // gets a second for its animation, and the 0.1 tolerance covers float rounding.
        EventBus.getDefault().post(new UpdateMainActivityView(3));
        idleFor(1000);
        assertEquals(500f, bottomNav.getTranslationY(), 0.1f);
        EventBus.getDefault().post(new UpdateMainActivityView(4));
        idleFor(1000);
        assertEquals(0f, bottomNav.getTranslationY(), 0.1f);
    }

    @Test
    public void adOverlayShowsTheCampaignImageOpensItsLinkAndCloses() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String image = server.put("/offer.png", png());
            // Target and ads are on, with one dialog entry whose url is the served PNG and whose
            // redirect is an outside address.
            campaign(true, true, "[{\"url\":\"" + image + "\",\"redirect\":\"https://example.com/offer\"}]");
            // With ads on, Home's channel list picks one of the VAST links.
            CampaignModel.setVastLinks("[{\"url\":\"" + server.url("/vast.xml") + "\"}]");
            MainActivity activity = start().get();
            assertEquals("the Channels cell is there for a target country",
                    4, ((MeowBottomNavigation) activity.findViewById(R.id.bottomNav)).getChildCount());
            View overlay = activity.findViewById(R.id.parentDialog);

            // Visibility depends on background work, so the test waits for it instead of checking
            // at once.
            Host.waitFor(overlay::isShown);
            // Tapping the image must open the entry's redirect with ACTION_VIEW.
            activity.findViewById(R.id.dialogImage).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://example.com/offer", opened.getDataString());

            activity.findViewById(R.id.closeBtn).performClick();
            assertFalse(overlay.isShown());
        }
    }

    @Test
    public void adOverlayNeverShowsWithAdsOff() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String image = server.put("/offer.png", png());
            // The same dialog entry as in the previous test, but with ads off.
            campaign(true, false, "[{\"url\":\"" + image + "\",\"redirect\":\"https://example.com/offer\"}]");
            MainActivity activity = start().get();
            // settle gives a full second, so an overlay that was going to appear would have had
            // time to do so.
            settle();
            assertFalse(activity.findViewById(R.id.parentDialog).isShown());
        }
    }

    public static class Sessions {
        final List<Boolean> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(SessionUpdateStatus status) {
            seen.add(status.userExist);
        }
    }

    private static ActivityController<MainActivity> start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Host.waitFor with a condition that is already true is used here, in toolbarAction and in
        // clickItem only for the work it lets run before returning.
        Host.waitFor(() -> true);
        return controller;
    }

    private static String signUp() throws Exception {
        // Creating the user also signs it in. The returned Task is not kept, so the helper polls
        // getCurrentUser until the user appears.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.com", "secret1");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static void toolbarAction(MainActivity activity, int id) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when an item with this id was found and
        // performed, so a missing action fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        Host.waitFor(() -> true);
    }

    /** The toolbar's home action opens the context menu as a dialog list. */
    private static AlertDialog openMenu(MainActivity activity) throws Exception {
        toolbarAction(activity, R.id.custom_action_home);
        // The cast assumes the latest dialog is an AlertDialog, and isShowing confirms that it is
        // on screen.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    private static void clickItem(AlertDialog menu, int position) throws Exception {
        ListView list = menu.getListView();
        // performItemClick takes the row view, its position and its id; getChildAt indexes the
        // visible rows, which for these two-item lists match adapter positions.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Host.waitFor(() -> true);
    }

    private static Fragment tab(MainActivity activity, String title) {
        // Fragments are looked up by their title tag, and null means the tab is closed.
        return activity.getSupportFragmentManager().findFragmentByTag(title);
    }

    private static void assertUpArrow(MainActivity activity, boolean shown) {
        ActionBar bar = activity.getSupportActionBar();
        // The up arrow counts as shown when the action bar's DISPLAY_HOME_AS_UP bit is set.
        assertEquals(shown, (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    /** Reads a Realtime Database value the way the app does, through a value listener. */
    private static Object valueAt(String path) {
        // One-element arrays let the anonymous listener hand back results that this method reads
        // after waiting.
        Object[] value = new Object[1];
        boolean[] delivered = new boolean[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                delivered[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        // A value listener first delivers the current value, which is null for a missing node, and
        // it is removed right after, so later changes are not recorded.
        ref.addValueEventListener(listener);
        try {
            Host.waitFor(() -> delivered[0]);
        } catch (InterruptedException e) {
            // valueAt declares no checked exception, so it can be called inside waitFor conditions
            // and assertions.
            throw new AssertionError(e);
        }
        ref.removeEventListener(listener);
        return value[0];
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Gives background work (HTTP, Glide) a second to report back. */
    private static void settle() throws Exception {
        // Waits by the wall clock, not by looper time, so background threads get a real second.
        long end = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static byte[] png() {
        // A 40×20 bitmap is compressed to PNG, which ignores the quality value of 100, to give
        // real image bytes for the server to serve.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Sets the campaign values as Splash does after reading Remote Config. */
    private static void campaign(boolean target, boolean ads, String dialogLinks) {
        // JSCRIPT and the live-score URL are left empty here; only target, ads and the dialog list
        // vary between tests.
        CampaignModel.setBANNERS("[]");
        CampaignModel.setVastLinks("[]");
        CampaignModel.setDIALOG(dialogLinks);
        CampaignModel.setFetchAds(ads);
        CampaignModel.setCHANNELS("");
        CampaignModel.setLiveChat("");
        CampaignModel.setWA("");
        CampaignModel.setNEWS("");
        CampaignModel.setUID("");
        CampaignModel.setTARGET(target);
        CampaignModel.setJSCRIPT("");
        CampaignModel.setLiveScore("");
    }
}
