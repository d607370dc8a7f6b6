/*
 * Drives the live chat fragment inside MainActivity and the HtmlViewer activity under Robolectric,
 * checking what they load and how they close. setUp starts Host, turns campaign targeting and ad
 * fetching off, and sets a user id and a chat licence before any screen is built. openChat builds
 * MainActivity once per test, then adds a fresh ChatFragment under the live-chat tag on the back
 * stack; chatShown and webView find that fragment and its embedded WebView again. The chat tests
 * read the WebView's shadow for the loaded URL, its chrome client and its JavaScript bridge, while
 * the HtmlViewer tests build the activity with and without its extra.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.miviren.live.football.activities.HtmlViewer;
import com.miviren.live.football.activities.MainActivity;
import com.miviren.live.football.fragments.ChatFragment;
import com.miviren.live.football.inappchat.ChatWindowView;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.testing.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The screens nothing reaches, started directly — the live chat tab (ChatFragment, shown as
 * MainActivity's unreached case 4 would show it) and HtmlViewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAndHtmlViewerJobTest {
    /**
     * Created on the first openChat call of a test and reused by later calls, so the back-key half
     * of the hiding test acts on the same activity.
     */
    private MainActivity activity;
    /**
     * Replaced on every openChat call; webView() reads the view of whichever fragment was added
     * last.
     */
    private ChatFragment chat;

    @Before
    public void setUp() throws Exception {
        Host.start();
        CampaignModel.setTARGET(false);
        CampaignModel.setFetchAds(false);
        CampaignModel.setUID("admin-uid");
        // Set before any activity is built; this licence is the number the first test expects in
        // the chat page's path.
        CampaignModel.setLiveChat("11223344");
    }

    @Test
    public void liveChatOpensTheChatPageOfTheLicenceForTheSignedInUser() throws Exception {
        // Claims of a Google ID token; the name and email are what the chat URL must carry.
        String claims = new JSONObject().put("sub", "g-1").put("email", "jo@example.org").put("name", "Jo Fan")
                .put("email_verified", true).toString();
        // The token has three dot-separated parts, and only the middle one carries the claims,
        // base64url-encoded without padding or line wrapping as a JWT reader expects.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                + ".s", null));
        // Runs the sign-in's queued main-thread callbacks so a current user exists before the chat
        // opens.
        shadowOf(Looper.getMainLooper()).idle();
        openChat();

        ChatWindowView window = activity.findViewById(R.id.embedded_chat_window);
        assertEquals(View.VISIBLE, window.getVisibility());
        Uri page = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
        // With the query cleared, the URL is the licence's open_chat page; the licence number
        // comes from setLiveChat in setUp.
        assertEquals("https://secure.livechatinc.com/licence/11223344/v2/open_chat.cgi",
                page.buildUpon().clearQuery().build().toString());
        // groupid 0 and the signed-in user's name and email travel as separate query parameters.
        assertEquals("0", page.getQueryParameter("groupid"));
        assertEquals("Jo Fan", page.getQueryParameter("name"));
        assertEquals("jo@example.org", page.getQueryParameter("email"));
        // The params parameter is itself a query string; prefixing '?' lets Uri parse it and read
        // its referrer.
        assertEquals("Live Football (Mobile App)",
                Uri.parse("?" + page.getQueryParameter("params")).getQueryParameter("referrer"));
    }

    @Test
    public void aFilePickTheChatPageAsksForIsStartedAndItsResultHandedBack() throws Exception {
        openChat();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // The callback stores whatever array the page would receive, so it can be compared once
        // the result arrives.
        ValueCallback<Uri[]> callback = picked::set;

        // Plays the page asking for a file through the chrome client, with null chooser params.
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, null);
        // The chooser must have been started for a result, or receiveResult below would have no
        // request to answer.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());

        Uri file = Uri.parse("content://media/external/images/1");
        // Answers that exact request with RESULT_OK; the callback must then hold a one-element
        // array with the file's Uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get());
    }

    @Test
    public void hidingTheChatWindowOrTheBackKeyGoesBack() throws Exception {
        openChat();
        // The object the chat page calls, registered on the WebView under this name.
        Object page = shadowOf(webView()).getJavascriptInterface("androidMobileWidget");
        // Its class is not named in this test, so postMessage is found and called by reflection;
        // setAccessible avoids an access error if that class is not public.
        Method postMessage = page.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(page, "{\"messageType\":\"hideChatWindow\"}");
        Host.waitFor(() -> chatShown() == null);

        // A second fragment on the same activity, since openChat builds the activity only when
        // none exists.
        openChat();
        // A full down-and-up back key pair; the chat must pop while the activity stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> chatShown() == null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void htmlViewerShowsItsHtmlWithAnUpArrowThatGoesBack() {
        String html = "<table><tr><th>#</th><th>Team</th><th>Win %</th></tr><tr><td>1</td><td>Arsenal</td><td>75%</td></tr></table>";
        HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class,
                new Intent().putExtra("EXTRA_TABLE_HTML", html)).setup().get();

        // Given as a document, not as a data: URL, where '%' and '#' would be read as escapes and a fragment.
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        assertEquals(html, shown.data);
        assertEquals("text/html", shown.mimeType);
        // The up arrow is on when the DISPLAY_HOME_AS_UP bit is set among the action bar's display
        // options.
        assertTrue((viewer.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(viewer.isFinishing());

        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void htmlViewerWithoutExtrasCloses() {
        // Built with no extras: the viewer finishes during setup and never loads anything into its
        // WebView.
        HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class).setup().get();
        assertTrue(viewer.isFinishing());
        assertNull(shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadDataWithBaseURL());
    }

    /** Shows the chat as MainActivity's case 4 would: added above home, on the back stack. */
    private void openChat() throws Exception {
        // The activity is built and its looper drained only once per test.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        chat = new ChatFragment();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The tag is the live_chat string, which chatShown searches for; the back stack entry is
        // what hiding or the back key pops.
        fragments.beginTransaction().add(R.id.content, chat, activity.getString(R.string.live_chat)).addToBackStack(null).commit();
        // Commit is asynchronous; draining the main looper runs it before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(chatShown());
    }

    private Object chatShown() {
        // Null once the fragment has been popped, which the hide and back checks wait for.
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.live_chat));
    }

    private WebView webView() {
        // The WebView is the chat window's first child; this needs the fragment's view, so call it
        // only after openChat.
        return (WebView) ((ChatWindowView) chat.getView().findViewById(R.id.embedded_chat_window)).getChildAt(0);
    }
}
