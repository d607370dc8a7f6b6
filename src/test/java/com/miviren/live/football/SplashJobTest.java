/*
 * Drives the Splash activity under Robolectric through its start-up paths and checks where each
 * one ends: the main screen, the sign-in screen, a dialog, or a toast and a closed activity. Each
 * test writes remote-config JSON to a temp file named by a system property, fakes location through
 * the LocationManager shadow and country lookup through the Geocoder shadow below, then launches
 * Splash from the package's launch intent. The waits go through runUntil, which advances the main
 * looper's clock in steps until a condition holds. Static state in the geocoder shadow and in
 * CampaignModel is reset in setUp so one test's values cannot satisfy another's assertions.
 */
package com.miviren.live.football;

import static com.miviren.live.football.testing.Colors.assertApart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.miviren.live.football.activities.MainActivity;
import com.miviren.live.football.activities.Splash;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.testing.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Start the app from Splash and reach the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashJobTest.ShadowCountryGeocoder.class)
public class SplashJobTest {

    /**
     * The long literal matters for 30 * DAY: as int, 30 * 86,400,000 = 2,592,000,000 would
     * overflow past 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this service; tests set a last-known GPS fix on it or simulate a live
     * one.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Holds the JSON that publish writes; created fresh in setUp and deleted in tearDown.
     */
    private File config;

    /** The device's geocoder service: Splash makes its own Geocoder, so the answer is shared. */
    @Implements(Geocoder.class)
    public static class ShadowCountryGeocoder {
        /**
         * Reset to empty in setUp, so lookups answer with no address unless a test adds one before
         * launch.
         */
        static List<Address> addresses = new ArrayList<>();
        /**
         * When set, every lookup throws it instead of answering.
         */
        static IOException error;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (error != null)
                throw error;
            // Caps the answer at maxResults: with two addresses and maxResults 1 only the first
            // comes back. The result is a view over the static list.
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Statics outlive a test in the same JVM, so the shadow's answers are cleared before each
        // one.
        ShadowCountryGeocoder.addresses = new ArrayList<>();
        ShadowCountryGeocoder.error = null;
        // CampaignModel keeps its values in statics; clearing them means a value asserted later
        // must have been set by this test's launch.
        CampaignModel.setTARGET(false);
        CampaignModel.setCHANNELS(null);
        CampaignModel.setBANNERS(null);
        config = File.createTempFile("remote-config", ".json");
        // The property points at this test's file, which publish can overwrite before launch.
        System.setProperty("firebase.remoteconfig.file", config.getPath());
        // Default values: one country entry (Nigeria, NG), one link each for banner, VAST and
        // interstitial, and plain strings for the rest; the first test checks each one in
        // CampaignModel.
        publish(new JSONObject()
                .put("countries", new JSONArray().put(new JSONObject().put("name", "Nigeria").put("id", "NG")))
                .put("bUri", new JSONObject().put("links", new JSONArray().put("http://ads.test/banner.png")))
                .put("vast", new JSONObject().put("links", new JSONArray().put("http://ads.test/vast.xml")))
                .put("interstitialUri", new JSONObject().put("links", new JSONArray()
                        .put(new JSONObject().put("url", "http://ads.test/i.png").put("redirect", "http://ads.test"))))
                .put("isToFetch", true)
                .put("liveChannels", "http://feeds.test/channels.json")
                .put("liveChat", "http://chat.test")
                .put("whatsApp", "http://wa.test")
                .put("blogs", "http://blogs.test")
                .put("admin", "admin-uid")
                .put("jscript", "document.title='x';")
                .put("newLiveScore", "http://scores.test"));
    }

    @After
    public void tearDown() {
        // Cleared so no later test sees a path to a deleted file.
        System.clearProperty("firebase.remoteconfig.file");
        config.delete();
    }

    @Test
    public void firstStartInTargetCountrySignsInAndOpensMain() throws Exception {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        ShadowCountryGeocoder.addresses.add(address("Nigeria", "NG"));
        Splash splash = launch();

        grantLocation(splash);
        ImageView icon = splash.findViewById(R.id.splashIcon);
        // The icon's solid colour must differ from its parent's background by at least 100 in RGB;
        // the casts assume those drawable types.
        assertApart(((ColorDrawable) ((View) icon.getParent()).getBackground()).getColor(),
                ((GradientDrawable) icon.getDrawable()).getColor().getDefaultColor());
        ShadowActivity.IntentForResult signIn = waitForSignInScreen(splash);
        // The test expects the icon hidden by the time sign-in starts.
        assertEquals(View.INVISIBLE, icon.getVisibility());

        // The sign-in screen is built from the exact intent Splash started, so its result can be
        // handed back with receiveResult.
        KickoffActivity screen = Robolectric.buildActivity(KickoffActivity.class, signIn.intent).setup().get();
        find(screen.getWindow().getDecorView(), EditText.class).setText("+234 801 234 5678");
        find(screen.getWindow().getDecorView(), Button.class).performClick();
        // Sign-in completes asynchronously; the screen finishing marks that its result is set.
        runUntil(screen::isFinishing);
        // Taken before the result is delivered so the expiry check has a lower bound.
        long before = System.currentTimeMillis();
        shadowOf(splash).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertOpenedMain(splash);
        // The typed number is expected back without spaces.
        assertEquals("+2348012345678", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("doneOTP", false));
        assertTrue(prefs.getBoolean("target", false));
        long expiry = prefs.getLong("expiry", 0);
        // Expiry must be about 30 days from sign-in: if before = T, it must lie after T +
        // 2,592,000,000 − 60,000 (one minute of slack) and at most now + 2,592,000,000.
        assertTrue(expiry > before + 30 * DAY - 60000 && expiry <= System.currentTimeMillis() + 30 * DAY);
        assertTrue(CampaignModel.isTARGET());
        assertEquals("http://ads.test/banner.png", new JSONArray(CampaignModel.getBANNERS()).getString(0));
        assertEquals("http://ads.test/vast.xml", new JSONArray(CampaignModel.getVastLinks()).getString(0));
        assertEquals("http://ads.test/i.png", new JSONArray(CampaignModel.getDIALOG()).getJSONObject(0).getString("url"));
        assertTrue(CampaignModel.isFetchAds());
        assertEquals("http://feeds.test/channels.json", CampaignModel.getCHANNELS());
        assertEquals("http://chat.test", CampaignModel.getLiveChat());
        assertEquals("http://wa.test", CampaignModel.getWA());
        assertEquals("http://blogs.test", CampaignModel.getNEWS());
        assertEquals("admin-uid", CampaignModel.getUID());
        assertEquals("document.title='x';", CampaignModel.getJSCRIPT());
        assertEquals("http://scores.test", CampaignModel.getLiveScore());
    }

    @Test
    public void withoutLastLocationOneLiveFixIsUsed() throws Exception {
        // No last-known fix is set, so Splash has to ask for a live one; the country is outside
        // the configured list, yet sign-in is still expected.
        ShadowCountryGeocoder.addresses.add(address("Ghana", "GH"));
        Splash splash = launch();

        grantLocation(splash);
        // A fix is only simulated once Splash has registered a listener, or it would reach no one.
        runUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        shadowOf(locationManager).simulateLocation(fix());

        waitForSignInScreen(splash);
        // After one fix the test expects the listener removed, so no further updates arrive.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void returningStartOpensMainWithoutLocationOrSignIn() throws Exception {
        // commit writes synchronously, so the values are in place before Splash reads them at
        // launch; expiry lies 10 days ahead.
        prefs().edit().putBoolean("doneOTP", true).putBoolean("target", true)
                .putLong("expiry", System.currentTimeMillis() + 10 * DAY).commit();
        Splash splash = launch();

        runUntil(splash::isFinishing);
        assertOpenedMain(splash);
        // A returning user is expected to skip the permission request entirely.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(CampaignModel.isTARGET());
        assertEquals("http://feeds.test/channels.json", CampaignModel.getCHANNELS());
    }

    @Test
    public void malformedCampaignJsonStillOpensMain() throws Exception {
        // Replaces the setUp config: bUri is a broken JSON string rather than an object, while
        // liveChannels stays valid.
        publish(new JSONObject().put("bUri", "{links: [").put("liveChannels", "http://feeds.test/channels.json"));
        prefs().edit().putBoolean("doneOTP", true).putLong("expiry", System.currentTimeMillis() + DAY).commit();
        Splash splash = launch();

        runUntil(splash::isFinishing);
        assertOpenedMain(splash);
        // The broken banner value leaves BANNERS null without stopping the other values.
        assertNull(CampaignModel.getBANNERS());
        assertEquals("http://feeds.test/channels.json", CampaignModel.getCHANNELS());
    }

    @Test
    public void offlineDialogRetriesTheCheck() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before retrying.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline at launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Splash splash = launch();

        AlertDialog dialog = latestDialog(app.getString(R.string.fui_no_internet));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Retry only works because the network was restored first; otherwise the same dialog would
        // be expected again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // A successful retry moves on to the location permission request.
        runUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deniedPermissionGivesItsDialogAndExitCloses() throws Exception {
        Splash splash = launch();
        runUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);

        // The denial goes straight to the callback instead of through grantLocation.
        splash.onRequestPermissionsResult(111, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The negative button of the denial dialog is expected to close Splash.
        latestDialog(app.getString(R.string.denied)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
    }

    @Test
    public void noAddressAndGeocoderErrorGiveTheirDialogs() throws Exception {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        // Granted before launch, so no permission request is needed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The geocoder list is empty here, which the test pairs with the failed_loc dialog.
        launch();
        latestDialog(app.getString(R.string.failed_loc));

        // A second Splash is launched in the same test, now with a failing lookup, paired with the
        // errorSlow dialog.
        ShadowCountryGeocoder.error = new IOException("grpc failed");
        launch();
        latestDialog(app.getString(R.string.errorSlow));
    }

    @Test
    public void cancelledSignInToastsAndCloses() throws Exception {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        ShadowCountryGeocoder.addresses.add(address("Ghana", "GH"));
        Splash splash = launch();
        grantLocation(splash);
        ShadowActivity.IntentForResult signIn = waitForSignInScreen(splash);

        KickoffActivity screen = Robolectric.buildActivity(KickoffActivity.class, signIn.intent).setup().get();
        // Backing out of the sign-in screen sets its result that Splash then receives.
        screen.onBackPressed();
        shadowOf(splash).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertEquals(app.getString(R.string.sign_in_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // openedMain drains the started-activity queue, so no earlier launch of MainActivity can
        // hide here.
        assertFalse(openedMain(splash));
    }

    private Splash launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(Splash.class, intent).setup().get();
    }

    private void publish(JSONObject values) throws IOException {
        // Overwrites the whole file; only reads made after this call see the new values.
        Files.write(config.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
    }

    private SharedPreferences prefs() {
        // Tests seed and read doneOTP, target and expiry in this file.
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** The user answers the permission request with "allow". */
    private void grantLocation(Splash splash) throws Exception {
        // Waits until Splash asks, then answers with the request's own code and permissions so the
        // callback matches the request.
        runUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Granting in the shadow as well keeps later permission checks consistent with the result
        // delivered below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private ShadowActivity.IntentForResult waitForSignInScreen(Splash splash) throws Exception {
        // Activity.requestPermissions starts the platform's permission screen for a result, too.
        ShadowActivity.IntentForResult[] signIn = new ShadowActivity.IntentForResult[1];
        runUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
            // Each call consumes one queued start; intents without a component, such as the
            // permission screen's, are dropped and skipped.
            if (next != null && next.intent.getComponent() != null)
                signIn[0] = next;
            return signIn[0] != null;
        });
        assertEquals(KickoffActivity.class.getName(), signIn[0].intent.getComponent().getClassName());
        return signIn[0];
    }

    private void assertOpenedMain(Splash splash) {
        assertTrue(openedMain(splash));
        assertTrue(splash.isFinishing());
    }

    private static boolean openedMain(Splash splash) {
        // Consumes queued starts up to the first MainActivity; anything after it stays queued.
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName()))
                return true;
        return false;
    }

    private AlertDialog latestDialog(String message) throws Exception {
        // Only the newest dialog counts: it must be an AlertDialog, showing, with exactly this
        // message text.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Location fix() {
        // Timestamped at creation; the same coordinates serve every test.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(9.07);
        location.setLongitude(7.49);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static Address address(String country, String code) {
        // Only the country name and code are set.
        Address address = new Address(Locale.getDefault());
        address.setCountryName(country);
        address.setCountryCode(code);
        return address;
    }

    /** Runs the main looper with its clock moving (the splash fade takes 1 s) while other threads work. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time; each pass sleeps at least 10 ms, so there are at most about
        // 1,000 passes, or up to about 100 s on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in 10 s");
            // idleFor moves the looper's fake clock 100 ms and runs the tasks that come due in it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real time for background threads to make progress between looper steps.
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first from the root itself; returns the first view of the type in child order, or null
     * when none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void failedConfigFetchGivesItsDialogAndRetries() throws Exception {
        // The published values come back cut off.
        Files.write(config.toPath(), "{\"countries\": [".getBytes(StandardCharsets.UTF_8));
        Splash splash = launch();

        AlertDialog dialog = latestDialog(app.getString(R.string.unknown_error));
        // A valid config with an empty country list lets the retry get past the fetch.
        publish(new JSONObject().put("countries", new JSONArray()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        runUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        assertFalse(dialog.isShowing());
    }
}
