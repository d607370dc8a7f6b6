/*
 * Plays one channel from a list passed in the launching intent, full screen, beside a horizontal
 * channel picker and a live comment panel stored in Firestore. loadChannel does the work for
 * onCreate and for each LastSelectedChannel event. It releases the previous StreamPlayer and shows
 * either the StreamPlayer view for .m3u8 URLs or the web view for any other URL. It then resets
 * the chat state and starts a ten-comment first page plus a snapshot listener, both keyed by the
 * channel title. Scrolling the chat to its oldest end calls loadOlderComments, and commentQuery
 * identity decides which query answers still count.
 */
package com.miviren.live.football.activities;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.miviren.live.football.R;
import com.miviren.live.football.adapters.ChannelAdapter2;
import com.miviren.live.football.adapters.ChatAdapter;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.models.Chat;
import com.miviren.live.football.models.LastSelectedChannel;
import com.miviren.live.football.player.StreamPlayer;
import com.miviren.live.football.utils.CookieHelper;
import com.miviren.live.football.utils.FullscreenChromeClient;
import com.miviren.live.football.utils.VideoEnabledWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullScreenPlayer extends AppCompatActivity {

    private VideoEnabledWebView webView;
    private StreamPlayer streamPlayer;
    private PlayerView playerView;
    private RelativeLayout commentLayout;
    private AppCompatTextView noComment;
    private LinearLayoutCompat sideBar;
    private AppCompatImageButton sendBtn;
    private AppCompatImageView showCommentsBtn, showChannelBtn;
    private RecyclerView liveChatRecycler;
    private ChatAdapter chatAdapter;
    /**
     * Channel list read from the intent; it is indexed by the intent's item id and by the index
     * carried in each LastSelectedChannel event.
     */
    private List<Channel> channels;
    private LinearLayoutManager chatLayoutManager;
    private AppCompatEditText commentEditText;
    private RelativeLayout parentWebView;
    private AppCompatImageView refreshBtn;
    private RecyclerView channelRecycler;
    private RelativeLayout parentControls;
    /**
     * Title of the channel being shown; it names the Firestore document under which comments are
     * read, listened to and written, so loadChannel updates it before any of those start.
     */
    private String currentTitle;

    // Fetch Comments
    private final List<Chat> chatMessages = new ArrayList<>();
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Registration of the live comment listener; it is removed when another channel loads and in
     * onDestroy, so at most one listener feeds chatMessages.
     */
    private ListenerRegistration commentListener;
    /**
     * Paging cursor: the last document of the first page, then of each older page. While it is
     * null, loadOlderComments does nothing.
     */
    private DocumentSnapshot lastVisibleComment;
    /**
     * Latest paging query. Each completion handler compares it by identity with the query it ran
     * and drops its answer if they differ. loadChannel sets it to null, so answers for the
     * previous channel are dropped too.
     */
    private Query commentQuery;
    /**
     * True until the first page has been added. While true, live ADDED changes are ignored and the
     * first page clears the list and sets the cursor. onEvent sets it back to true before loading
     * another channel.
     */
    private boolean initialLoad = true;
    /**
     * The live listener's first snapshot lists the comments already there, which the pages show,
     * so it is skipped whether it comes before or after the first page.
     */
    private boolean firstSnapshot = true;

    /**
     * Formats the send time into the document id of each new comment. Its pattern is used as it
     * stands.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS8");

    // Keeps every navigation inside the current page.
    private static class BlockingWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
            super.onReceivedError(view, request, e);
        }

        /**
         * Returning true tells the web view the app has handled the link, so links followed inside
         * the page are not loaded. The loadUrl and reload calls made by this class still load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

    /**
     * Sets up the window, views and click actions, then shows the channel at the intent's item id
     * through loadChannel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_player);

        // The same params object is captured by the fullscreen toggle callback below, which sets
        // or clears these flags on it again.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(layoutParams);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Get intents.
        channels = (ArrayList<Channel>) getIntent().getSerializableExtra(getString(R.string.exo_item_list));
        // Without the channel list nothing can be shown, so the error is logged, a toast is shown
        // and the activity finishes before any view is looked up.
        if (channels == null) {
            Crashlytics.logException(new Throwable("Channel list went null."));
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A missing item id extra falls back to index 0, the first channel.
        int itemId = getIntent().getIntExtra(getString(R.string.itemId), 0);
        currentTitle = channels.get(itemId).getTitle();

        CookieHelper.clearWebCookies();
        CookieHelper.installCookieManager();

        // Finish FullScreen.
        AppCompatImageButton minimizeBtn = findViewById(R.id.minimizeBtn);
        minimizeBtn.setOnClickListener(v -> onBackPressed());

        // Declaring views.
        sideBar = findViewById(R.id.sideBar);
        webView = findViewById(R.id.webView);
        playerView = findViewById(R.id.playerView);
        refreshBtn = findViewById(R.id.refreshBtn);
        parentWebView = findViewById(R.id.parentWebView);

        // Channel list.
        channelRecycler = findViewById(R.id.channelRecycler);
        showChannelBtn = findViewById(R.id.showChannelBtn);
        parentControls = findViewById(R.id.parentControls);
        ChannelAdapter2 channelAdapter = new ChannelAdapter2(channels, this, itemId, true);
        channelRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);
        channelRecycler.setItemViewCacheSize(5);
        channelRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        // Comments.
        commentLayout = findViewById(R.id.commentLayout);
        noComment = findViewById(R.id.noComment);
        showCommentsBtn = findViewById(R.id.showCommentsBtn);
        liveChatRecycler = findViewById(R.id.liveChatRecycler);
        chatLayoutManager = new LinearLayoutManager(this);
        // Reverse layout draws position 0 at the bottom. New live comments inserted at 0 therefore
        // appear at the bottom, and older pages appended to the end appear at the top.
        chatLayoutManager.setReverseLayout(true);
        liveChatRecycler.setLayoutManager(chatLayoutManager);

        // Fullscreen video support for the web view.
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        FullscreenChromeClient chromeClient = new FullscreenChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        // When the web page enters fullscreen video, the fullscreen and keep-screen-on flags and
        // low profile mode come back. When it leaves fullscreen video, they are cleared and the
        // system bars are made visible.
        chromeClient.setOnToggledFullscreen(isFullscreen -> {
            if (isFullscreen) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(layoutParams);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(layoutParams);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });

        webView.setInitialScale(-10);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new BlockingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // setAcceptThirdPartyCookies exists only from API 21. Older devices fall back to accepting
        // cookies globally.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Mobile Safari/537.36");

        // Commenting.
        sendBtn = findViewById(R.id.sendBtn);
        commentEditText = findViewById(R.id.commentEditTxt);

        // Actions
        showChannelBtn.setOnClickListener(v -> {
            if (channelRecycler.getVisibility() == View.VISIBLE) {
                channelRecycler.setVisibility(View.GONE);
                showChannelBtn.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
            } else {
                channelRecycler.setVisibility(View.VISIBLE);
                showChannelBtn.setImageDrawable(getDrawable(R.drawable.ic_arrow_down));
                if (commentLayout != null) {
                    if (commentLayout.getVisibility() == View.VISIBLE) {
                        showCommentsBtn.performClick();
                    }
                }
            }
        });
        // This is the mirror of the channel button. Opening comments closes a visible channel list
        // through that button's hiding branch.
        showCommentsBtn.setOnClickListener(v -> {
            if (commentLayout.getVisibility() == View.VISIBLE) {
                sideBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                commentLayout.setVisibility(View.GONE);
                showCommentsBtn.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
            } else {
                sideBar.setBackgroundColor(getResources().getColor(R.color.light_dark));
                commentLayout.setVisibility(View.VISIBLE);
                showCommentsBtn.setImageDrawable(getDrawable(R.drawable.ic_arrow_right));
                if (channelRecycler.getVisibility() == View.VISIBLE) {
                    showChannelBtn.performClick();
                }
            }
        });
        loadChannel(itemId);
    }

    /**
     * Back first closes the channel list, then the comment panel, and only leaves the activity
     * when neither is visible.
     */
    @Override
    public void onBackPressed() {
        if (channelRecycler.getVisibility() == View.VISIBLE) {
            channelRecycler.setVisibility(View.GONE);
            showChannelBtn.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
        } else if (commentLayout.getVisibility() == View.VISIBLE) {
            sideBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            commentLayout.setVisibility(View.GONE);
            showCommentsBtn.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Frees the player, the web view, the comment listener and the chat adapter. The EventBus
     * registration is dropped so no more channel events reach this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (streamPlayer != null) {
            streamPlayer.releaseMedia();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (commentListener != null) {
            commentListener.remove();
        }
        if (liveChatRecycler != null) {
            liveChatRecycler.setAdapter(null);
        }
        if (chatLayoutManager != null) {
            chatLayoutManager.setRecycleChildrenOnDetach(true);
        }
    }

    /**
     * The player hooks are split between onPause/onResume and onStart/onStop. The StreamPlayer
     * methods called in each decide what actually runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (streamPlayer != null) {
            streamPlayer.releaseBeforeApi24();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (streamPlayer != null) {
            streamPlayer.startIfNeeded();
        }
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Registers for LastSelectedChannel events only while started. Nothing here unregisters in
     * onStop; the registration lasts until onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (streamPlayer != null) {
            streamPlayer.startOnNewApi();
        }
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * The web view is paused only here, in onStop. It is resumed in both onStart and onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (streamPlayer != null) {
            streamPlayer.releaseOnNewApi();
        }
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Runs on the main thread. initialLoad is reset before the destroyed check, so the next first
     * page is treated as a fresh load. The click hides the channel list if it is open, since the
     * pick came from there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LastSelectedChannel lastSelectedChannel) {
        initialLoad = true;
        if (isDestroyed()) {
            return;
        }
        showChannelBtn.performClick();
        loadChannel(lastSelectedChannel.index);
    }

    /**
     * Switches playback to the channel at position and rebuilds all comment state for it. Old
     * listeners and queries are dropped first, so nothing from the previous channel reaches the
     * new list.
     */
    private void loadChannel(int position) {
        // The old player runs through the same release calls the lifecycle uses, in this order,
        // before it is dropped. A new one is only made for .m3u8 URLs.
        if (streamPlayer != null) {
            streamPlayer.releaseBeforeApi24();
            streamPlayer.startOnNewApi();
            streamPlayer.releaseMedia();
            streamPlayer = null;
        }

        // The choice is made by suffix alone. For example, "…/live.m3u8" goes to StreamPlayer,
        // while "…/live.m3u8?x=1" does not end with ".m3u8" and so loads in the web view.
        if (channels.get(position).getUrl().endsWith(".m3u8")) {
            streamPlayer = new StreamPlayer(this, playerView, Uri.parse(getIntent().getStringExtra(getString(R.string.project_id))));
            streamPlayer.setSourceUri(Uri.parse(channels.get(position).getUrl()));
            streamPlayer.startOnNewApi();
            streamPlayer.startIfNeeded();
            playerView.setVisibility(View.VISIBLE);
            // INVISIBLE, not GONE, keeps the hidden web view's space in the layout.
            parentWebView.setVisibility(View.INVISIBLE);
            refreshBtn.setVisibility(View.GONE);
            parentControls.setBackground(getDrawable(R.drawable.gradient_fade_up_down));
            // Stream channels have no reload action, so a listener left from a web channel is
            // cleared.
            refreshBtn.setOnClickListener(null);
        } else {
            // The web view is paused and its history and cache are cleared before the new page. It
            // is resumed just before loadUrl, because pauseTimers stops timers for every web view
            // in the process.
            webView.onPause();
            webView.pauseTimers();
            webView.clearHistory();
            webView.clearCache(true);
            // "No comment" stays visible until the first page or a live addition puts a message in
            // the list.
            noComment.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            parentWebView.setVisibility(View.VISIBLE);
            refreshBtn.setVisibility(View.VISIBLE);
            if (channels.get(position).getUrl().contains("viewhd")) {
                webView.setInitialScale(-10);
            } else {
                // Zero restores the web view's default initial scale. URLs containing "viewhd"
                // keep the scale set in onCreate.
                webView.setInitialScale(0);
            }

            Toast.makeText(this, "Double tap to go in fullscreen.", Toast.LENGTH_SHORT).show();
            webView.onResume();
            webView.resumeTimers();
            webView.loadUrl(channels.get(position).getUrl());
            parentControls.setBackground(null);
            refreshBtn.setOnClickListener(view -> webView.reload());
        }

        // Reset chats.
        currentTitle = channels.get(position).getTitle();
        liveChatRecycler.setAdapter(null);
        chatMessages.clear();
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
        if (commentListener != null) {
            commentListener.remove();
        }
        commentListener = null;
        chatAdapter = null;
        lastVisibleComment = null;
        commentQuery = null;
        firstSnapshot = true;

        // Fetch comments.
        chatAdapter = new ChatAdapter(this, chatMessages, currentTitle, true);
        liveChatRecycler.setAdapter(chatAdapter);
        // Clearing first keeps a single paging listener however many channels have been loaded.
        liveChatRecycler.clearOnScrollListeners();
        liveChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // canScrollVertically(-1) is false at the top edge, which in the reversed layout
                // is the oldest end. It also fires after layouts with dy 0, so several calls can
                // overlap; the cursor check and the query identity check absorb them.
                if (!rv.canScrollVertically(-1)) {
                    if (!isDestroyed()) {
                        loadOlderComments();
                    }
                }
            }
        });

        // Send a comment.
        sendBtn.setOnClickListener(view -> {
            if (commentEditText.getText() == null) {
                return;
            }
            if (commentEditText.getText().toString().trim().isEmpty()) {
                return;
            }

            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored fields are the send time in epoch milliseconds, the trimmed text and the
            // user's uid. The time field is what the queries order by.
            Map<String, Object> comment = new HashMap<>();
            comment.put(getString(R.string.time), new Date().getTime());
            comment.put(getString(R.string.description), commentEditText.getText().toString().trim());
            comment.put(getString(R.string.uid), FirebaseAuth.getInstance().getCurrentUser().getUid());

            firestore.collection(getString(R.string.Channels)).document(currentTitle).collection(getString(R.string.comments)).document(timeFormat.format(new Date().getTime())).set(comment).addOnSuccessListener(aVoid -> {
                        // Success
                        liveChatRecycler.smoothScrollToPosition(0);
                    })
                    .addOnFailureListener(e -> Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show());
            // The box is cleared right after the write starts, without waiting for its result.
            commentEditText.setText(null);
        });

        // Load comments.
        commentQuery = firestore.collection(getString(R.string.Channels)).document(currentTitle).collection(getString(R.string.comments))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(10);
        Query firstPageQuery = commentQuery;
        commentQuery.get().addOnCompleteListener(task -> {
            // An answer to a query made for a channel that has since been left is dropped.
            if (commentQuery != firstPageQuery) {
                return;
            }
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    // Only during the initial load is the list cleared and the cursor set, to the
                    // oldest of the ten, which is where loadOlderComments continues.
                    if (initialLoad) {
                        chatMessages.clear();
                        chatAdapter.notifyDataSetChanged();
                        lastVisibleComment = task.getResult().getDocuments().get(task.getResult().size() - 1);
                    }

                    // For a full page of 10, counter reaches 9 on the last document, which ends
                    // the initial load and lets live additions through.
                    int counter = 0;
                    for (DocumentSnapshot snapshot : task.getResult()) {
                        Chat chat = snapshot.toObject(Chat.class);
                        if (chat == null) {
                            continue;
                        }
                        chat.withId(snapshot.getId());
                        chatMessages.add(chat);
                        chatAdapter.notifyItemInserted(chatMessages.size() - 1);
                        String source = snapshot.getMetadata().hasPendingWrites() ? "Local" : "Server";
                        Log.i("Chat", "Data fetched from " + source + "\n" + snapshot.getData());

                        // The last item of the first page ends the initial load.
                        if (counter == task.getResult().size() - 1) {
                            initialLoad = false;
                        }
                        counter++;
                    }
                    noComment.setVisibility(View.GONE);
                } else {
                    // An empty channel ends the initial load at once, so its first live comment is
                    // shown.
                    initialLoad = false;
                }
            }
        });

        // Live comments.
        commentListener = firestore.collection(getString(R.string.Channels)).document(currentTitle).collection(getString(R.string.comments))
                .addSnapshotListener((documentSnapshots, e) -> {
                    // On error the snapshot is null, so the checks below do nothing beyond this
                    // log.
                    if (e != null) {
                        Log.w("Chat", "ERROR : ", e);
                    }
                    if (documentSnapshots != null && firstSnapshot) {
                        firstSnapshot = false;
                        return;
                    }
                    if (documentSnapshots != null) {

                        for (DocumentChange dc : documentSnapshots.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                    // Additions are taken only after the first page, and only from
                                    // snapshots with no local writes still pending.
                                    if (!initialLoad) {
                                        if (!documentSnapshots.getMetadata().hasPendingWrites()) {
                                            Chat chat = dc.getDocument().toObject(Chat.class);
                                            chat.withId(dc.getDocument().getId());
                                            // Inserting at 0 puts the new comment at the bottom of
                                            // the reversed list, and the scroll brings it into
                                            // view.
                                            chatMessages.add(0, chat);
                                            chatAdapter.notifyItemInserted(0);
                                            liveChatRecycler.smoothScrollToPosition(0);
                                            if (noComment.getVisibility() == View.VISIBLE) {
                                                noComment.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                    break;
                                case MODIFIED:
                                    for (int i = 0; i < chatMessages.size(); i++) {
                                        // A document id is compared with each message's
                                        // DocumentID. Only the first message that matches is
                                        // replaced.
                                        if (dc.getDocument().getId().equals(chatMessages.get(i).DocumentID)) {
                                            Chat chat = dc.getDocument().toObject(Chat.class);
                                            chat.withId(dc.getDocument().getId());
                                            chatMessages.set(i, chat);
                                            chatAdapter.notifyItemChanged(i);
                                            Log.i("Chat", "Updated Post: " + chatMessages.get(i).getDescription());
                                            break;
                                        }
                                    }
                                    break;
                                case REMOVED:
                                    // The first message with the removed document's id is deleted.
                                    // Positions from i onward are refreshed because every later
                                    // message shifts down by one.
                                    for (int i = 0; i < chatMessages.size(); i++) {
                                        if (dc.getDocument().getId().equals(chatMessages.get(i).DocumentID)) {
                                            Log.i("Chat", "Removed Post: " + chatMessages.get(i).getDescription());
                                            chatMessages.remove(i);
                                            chatAdapter.notifyItemRemoved(i);
                                            chatAdapter.notifyItemRangeChanged(i, chatMessages.size());
                                            break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });

    }

    /**
     * Fetches the five comments just older than the cursor and appends them to the top of the
     * reversed list.
     */
    private void loadOlderComments() {
        if (lastVisibleComment == null) {
            return;
        }

        commentQuery = firestore.collection(getString(R.string.Channels)).document(currentTitle).collection(getString(R.string.comments))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING).startAfter(lastVisibleComment)
                .limit(5);
        Query olderPageQuery = commentQuery;
        commentQuery.get().addOnCompleteListener(task -> {
            // Only the latest query counts: an older page asked again by another scroll, or for a
            // channel since left, is dropped.
            if (commentQuery != olderPageQuery) {
                return;
            }
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    // The cursor moves to the oldest document of this page. An empty page leaves
                    // it unchanged, so the next scroll to the top asks the same query again.
                    lastVisibleComment = task.getResult().getDocuments().get(task.getResult().size() - 1);
                    for (DocumentSnapshot snapshot : task.getResult()) {
                        Chat chat = snapshot.toObject(Chat.class);
                        if (chat == null) {
                            continue;
                        }
                        chat.withId(snapshot.getId());
                        chatMessages.add(chat);
                        chatAdapter.notifyItemInserted(chatMessages.size() - 1);
                        String source = snapshot.getMetadata().hasPendingWrites() ? "Local" : "Server";
                        Log.i("Chat", "Data fetched from " + source + "\n" + snapshot.getData());
                    }
                }
            } else {
                // A failed page shows the error message, unless the activity is already destroyed.
                if (!isDestroyed()) {
                    Toast.makeText(this, "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

}
