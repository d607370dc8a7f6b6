/*
 * Drives the live-score tab of MainActivity under Robolectric. setUp serves a small score page
 * from a LocalServer and stores its URL and a header-removing script in CampaignModel. It then
 * starts the activity, clicks bottom-navigation cell 2 and keeps the tab's WebView,
 * SwipeRefreshLayout and error text in fields. Each test plays the WebViewClient callbacks by hand
 * and checks the spinner, the last loaded URL and the last evaluated script. The helpers supply
 * what Robolectric does not: scroll-change dispatch, the swipe gesture and the end of its spinner
 * animation, and WebResourceRequest and WebResourceError values.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.miviren.live.football.activities.MainActivity;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric's WebView records what it is asked to load and run but fetches nothing: where a browser engine
 * would report a page starting, finishing or failing, the test calls the WebViewClient as the engine does.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveScoreJobTest {

    /**
     * Stored as the campaign's JSCRIPT. Tests compare it with the WebView's last evaluated
     * JavaScript to tell whether onPageFinished ran with this value or with the later
     * "reloaded();" value.
     */
    private static final String SCRIPT = "document.querySelector('header').remove();";

    private LocalServer server;
    /**
     * URL returned by server.put for /scores.html, also stored as the campaign's live-score URL,
     * so the WebView is expected to load exactly this string.
     */
    private String scorePage;
    private MainActivity activity;
    private WebView webView;
    private SwipeRefreshLayout swiper;
    /**
     * The view with id logTxt, read by the tests as the message shown after a main-frame load
     * error.
     */
    private View errorText;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new LocalServer();
        scorePage = server.put("/scores.html", "<html><body><a href='/match/1'>Match</a></body></html>");
        // The campaign values must be set before buildActivity, because the tab is expected to
        // load scorePage and evaluate SCRIPT from them.
        campaign(scorePage, SCRIPT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> true);
        ((MeowBottomNavigation) activity.findViewById(R.id.bottomNav)).getCellById(2).performClick();
        // The fragment tagged "Live Score" is added after the click, and its view exists only once
        // that transaction has run, so both are checked before getView is used.
        Host.waitFor(() -> tab() != null && tab().getView() != null);
        View page = tab().getView();
        webView = page.findViewById(R.id.webView);
        swiper = page.findViewById(R.id.swiper);
        errorText = page.findViewById(R.id.logTxt);
        // Lets main-looper tasks that fall due within 100 ms run before the tests inspect the
        // WebView.
        idleFor(100);
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so it is closed after every test.
        server.close();
    }

    @Test
    public void scorePageLoadsWithTheScriptRunWhenItFinishes() {
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(scorePage, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue("spinner until the page starts", swiper.isRefreshing());

        // onPageStarted is expected to stop the spinner, and onPageFinished to evaluate the
        // campaign script.
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, scorePage, null);
        assertFalse(swiper.isRefreshing());
        client.onPageFinished(webView, scorePage);
        assertEquals(SCRIPT, shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void pullReloadsTheScorePageOnlyWhenScrolledToTheTop() throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // The first load is finished both by direct calls and through
        // performSuccessfulPageLoadClientCallbacks before any pull, so SCRIPT is the last
        // evaluated script.
        shadow.getWebViewClient().onPageStarted(webView, scorePage, null);
        shadow.getWebViewClient().onPageFinished(webView, scorePage);
        shadow.performSuccessfulPageLoadClientCallbacks();
        // A new script value shows whether the page loaded and finished again.
        CampaignModel.setJSCRIPT("reloaded();");

        // At scrollY 300 the page is not at the top, so the pull must not refresh and the script
        // stays SCRIPT rather than "reloaded();".
        scrollTo(300);
        pull();
        assertFalse("no refresh mid-page", swiper.isRefreshing());
        assertEquals(SCRIPT, shadow.getLastEvaluatedJavascript());

        // Back at the top, the same gesture must reload scorePage, evaluate the new script and
        // leave the spinner stopped.
        scrollTo(0);
        pull();
        assertEquals(scorePage, shadow.getLastLoadedUrl());
        assertEquals("the page loaded again and the script ran", "reloaded();", shadow.getLastEvaluatedJavascript());
        assertFalse(swiper.isRefreshing());
    }

    @Test
    public void loadErrorShowsTheErrorTextUntilAPullLoadsThePage() throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // An error with isForMainFrame false, such as a failed script, must not show the error
        // text; only the main-frame error on the next call does.
        shadow.getWebViewClient().onReceivedError(webView, request(server.url("/ad.js"), false), error());
        assertFalse("a failed script leaves the page as it is", errorText.isShown());
        shadow.getWebViewClient().onReceivedError(webView, request(scorePage), error());
        assertTrue(errorText.isShown());
        assertFalse(swiper.isRefreshing());

        // The page load is completed before the pull, so afterwards the error text is hidden and
        // SCRIPT, which is unchanged in this test, was the last script run.
        shadow.performSuccessfulPageLoadClientCallbacks();
        pull();
        assertFalse(errorText.isShown());
        assertEquals(SCRIPT, shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void linksStayOnTheScorePageAndBackReturnsHome() {
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageStarted(webView, scorePage, null);
        shadow.getWebViewClient().onPageFinished(webView, scorePage);
        shadow.performSuccessfulPageLoadClientCallbacks();
        CampaignModel.setJSCRIPT("reloaded();");
        // Returning true from shouldOverrideUrlLoading tells the WebView not to load /match/1
        // itself, so the last loaded URL stays scorePage.
        assertTrue("the WebView does not follow the link",
                shadow.getWebViewClient().shouldOverrideUrlLoading(webView, request(server.url("/match/1"))));
        assertEquals(scorePage, shadow.getLastLoadedUrl());
        // After 100 ms of posted work the script is still SCRIPT rather than "reloaded();", so
        // following the link did not reload the score page either.
        idleFor(100);
        assertEquals("nor does it load the score page again", SCRIPT, shadow.getLastEvaluatedJavascript());

        // A full back key press, down and then up, is expected to remove the Live Score fragment
        // and show the home title image.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(100);
        assertNull(tab());
        assertTrue(activity.findViewById(R.id.titleImage).isShown());
        // Scrolling the detached WebView and dispatching a scroll change on the window's tree
        // checks that no listener left by the closed tab changes swiper's enabled state.
        webView.scrollTo(0, 300);
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue("the closed page no longer follows scrolling", swiper.isEnabled());
    }

    /** Scrolls the page; the next frame, which Robolectric does not draw, would report the scroll change. */
    private void scrollTo(int y) {
        webView.scrollTo(0, y);
        // dispatchOnScrollChanged is not public in ViewTreeObserver, hence the reflection call; it
        // notifies the OnScrollChangedListeners registered on swiper's tree.
        ReflectionHelpers.callInstanceMethod(swiper.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /**
     * Fakes a downward drag at the horizontal centre: ACTION_DOWN at y 10, fourteen moves at y 20,
     * 50, … 410 timed down+y, then ACTION_UP at y 410 and down+500, a drag of 400 px in all.
     */
    private void pull() throws Exception {
        long down = SystemClock.uptimeMillis();
        float x = swiper.getWidth() / 2f;
        swiper.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 410; y += 30) {
            swiper.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swiper.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, x, 410, 0));
        // Gives the release and spinner animations one second of main-looper time.
        idleFor(1000);
        // A pull far enough moves the spinner to its place; that animation ends in a draw pass, which
        // Robolectric does not run: play its end, which tells the refresh listener.
        if (swiper.isRefreshing()) {
            // Every child other than the WebView gets onAnimationEnd invoked. getMethod finds only
            // public methods, so a child without a public no-argument onAnimationEnd would throw
            // NoSuchMethodException.
            for (int i = 0; i < swiper.getChildCount(); i++) {
                View child = swiper.getChildAt(i);
                if (child != webView) {
                    Method end = child.getClass().getMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(child);
                }
            }
        }
        // Lets work that the refresh listener posts run before the caller asserts.
        idleFor(100);
    }

    private Fragment tab() {
        // A null result means the tab's fragment has been removed, as checked after the back
        // press.
        return activity.getSupportFragmentManager().findFragmentByTag("Live Score");
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * Minimal request in which only the URL and the main-frame flag vary; the one-argument form
     * above always passes true.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A host-lookup failure used for every simulated load error.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /** Sets the campaign values as Splash does after reading Remote Config. */
    private static void campaign(String liveScore, String script) {
        // The setters are static, so each setUp resets every campaign value to an empty JSON
        // array, an empty string or false; only JSCRIPT and the live-score URL carry test values.
        CampaignModel.setBANNERS("[]");
        CampaignModel.setVastLinks("[]");
        CampaignModel.setDIALOG("[]");
        CampaignModel.setFetchAds(false);
        CampaignModel.setCHANNELS("");
        CampaignModel.setLiveChat("");
        CampaignModel.setWA("");
        CampaignModel.setNEWS("");
        CampaignModel.setUID("");
        CampaignModel.setTARGET(false);
        CampaignModel.setJSCRIPT(script);
        CampaignModel.setLiveScore(liveScore);
    }
}
