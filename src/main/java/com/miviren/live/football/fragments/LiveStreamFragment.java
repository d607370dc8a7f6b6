/*
 * Drives a live football screen: onCreateView builds the views in initUI, may pick one ad link,
 * and loadChannels fetches the channel list over HTTP with Volley into the channels list shown by
 * ChannelAdapter. Choosing a channel, through submitPost or through a LastSelectedChannel EventBus
 * event, plays its URL in a StreamPlayer when it contains ".m3u8" and in the WebView otherwise. It
 * then rebuilds the Firestore listeners and queries for that channel's views, likes, comments and
 * the signed-in user's like. Comments arrive as a first page of 10 plus older pages of 5 on
 * scrolling, while a live snapshot listener adds, updates and removes rows in the shared chats
 * list. initUI must run before anything else touches a view, and the lifecycle callbacks pause,
 * resume and finally release the player, WebView, listeners and EventBus registration.
 */
package com.miviren.live.football.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.miviren.live.football.R;
import com.miviren.live.football.adapters.ChannelAdapter;
import com.miviren.live.football.adapters.ChatAdapter;
import com.miviren.live.football.activities.FullScreenPlayer;
import com.miviren.live.football.activities.UserListActivity;
import com.miviren.live.football.player.StreamPlayer;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.models.Chat;
import com.miviren.live.football.models.LastSelectedChannel;
import com.miviren.live.football.utils.YoutubeLayout;
import com.miviren.live.football.utils.NumberFormatter;
import com.miviren.live.football.utils.PostSubmitListener;
import com.miviren.live.football.utils.ShareImageHelper;
import com.miviren.live.football.utils.CookieHelper;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is passed to ChannelAdapter in initUI, and submitPost, also reached from onEvent,
 * switches the screen to a channel; most fields below are per-channel state that submitPost
 * overwrites on every switch.
 */
public class LiveStreamFragment extends Fragment implements PostSubmitListener {

    /**
     * New comment document ids are this pattern applied to the current time, down to milliseconds,
     * so ids sort by posting time; set() on an id that already exists replaces that document.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS8");
    /**
     * Filled by loadChannels and read by index through selectedIndex and
     * LastSelectedChannel.index; the same list object backs ChannelAdapter and is handed whole to
     * FullScreenPlayer.
     */
    private final List<Channel> channels = new ArrayList<>();
    /**
     * Index 0 is the newest comment: live additions go in at 0 and older pages are appended at the
     * end. With the reversed chat layout, index 0 is drawn at the bottom.
     */
    private final List<Chat> chats = new ArrayList<>();
    private ChannelAdapter channelAdapter;
    private ChatAdapter chatAdapter;
    private LinearLayoutManager channelLayoutManager, chatLayoutManager;
    private RecyclerView channelRecycler, chatRecycler;
    private AppCompatTextView noContentText, commentCountText, noCommentText, viewCountText,
            likeCountText, shareText, webRefreshText, channelNameText;
    private AppCompatEditText commentInput;
    private AppCompatImageButton playButton, sendButton;
    private YoutubeLayout dragLayout;
    private StreamPlayer videoPlayer;
    /**
     * playing tracks whether the play button shows the pause icon; detailsExpanded tracks whether
     * the detail panel under the channel name is open.
     */
    private boolean playing = true, detailsExpanded;
    /**
     * Each registration belongs to the current channel; submitPost removes and replaces the first
     * four and chatListener, and onDetach removes all five.
     */
    private ListenerRegistration viewListener, likesListener, commentsListener, userLikeListener, chatListener;
    /**
     * Cursor for the next older page: the last document of the most recent page. Null means no
     * page has loaded yet, and loadMoreChats then does nothing.
     */
    private QueryDocumentSnapshot lastChatDocument;
    /**
     * Always the most recently issued comment query; each completion callback compares against it
     * by identity so results of superseded queries are thrown away.
     */
    private Query chatQuery;
    private LinearLayoutCompat detailLayout;
    private PlayerView playerView;
    private WebView webView;
    /**
     * webViewWidth stays 0 until the header view's first layout pass reports its width.
     */
    private int selectedIndex, webViewWidth;
    /**
     * Passed to FullScreenPlayer; stays empty when ads are off, the list is empty or parsing
     * fails.
     */
    private String channelId, adUrl="";
    /**
     * True while the current channel is shown in the WebView; the share action reads it at tap
     * time to pick the banner image instead of a video frame.
     */
    private boolean webViewActive = false;
    /**
     * Set true by submitPost and cleared once the first comment page is processed or comes back
     * empty; while true, the live listener ignores ADDED changes so the first page is not shown
     * twice.
     */
    private boolean initialLoad = true;

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final NumberFormatter countFormatter = new NumberFormatter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_live_stream, container, false);

        // Must run first: it assigns minimizeBtn, dropDownBtn and noContentText, which the
        // listeners below and loadChannels use.
        initUI(root);

        if (CampaignModel.isFetchAds()) {
            try {
                JSONArray jsonArray = new JSONArray(CampaignModel.getVastLinks());
                // Picks one VAST entry uniformly at random. With three entries, nextInt(3) returns
                // 0, 1 or 2.
                // An empty list leaves adUrl as it is.
                if (jsonArray.length() > 0) {
                    JSONObject videoParent = jsonArray.getJSONObject(new Random().nextInt(jsonArray.length()));
                    // A missing "url" key throws JSONException here, which the catch below logs
                    // while adUrl keeps its previous value.
                    adUrl = videoParent.getString("url");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        // Before any channel is chosen selectedIndex is 0, so a tap opens the full-screen player
        // on the first channel when it is flagged with getIsFull() == 1; an empty list or any
        // other flag value makes the tap do nothing.
        minimizeBtn.setOnClickListener(v -> {
            if (!isDetached() && getContext() != null && selectedIndex < channels.size() &&
                    channels.get(selectedIndex).getIsFull() == 1) {
                startActivity(new Intent(getContext(), FullScreenPlayer.class)
                        .putExtra(getString(R.string.project_id), adUrl)
                        .putExtra(getString(R.string.exo_item_list), (Serializable) channels)
                        .putExtra(getString(R.string.itemId), selectedIndex)
                );

            }
        });
        dropDownBtn.setOnClickListener(v -> dragLayout.expand());

        // The request runs asynchronously; the view is returned at once with the "fetching" text
        // showing.
        loadChannels();
        return root;
    }

    /**
     * Toggles the signed-in user's like by reading the like document keyed by their uid: if it
     * exists it is deleted through removeLike, otherwise it is created holding the current time. A
     * user without a non-empty email is refused, even when signed in. The heart icon is set on
     * success and put back on failure.
     */
    private void toggleLike(String ChannelId) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
                FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
            Toast.makeText(getContext(), "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            return;
        }
        final String uId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // Built before the read so the success callback can write it unchanged; the time is taken
        // when the tap happens, not when the write runs.
        Map<String, Object> timestamp = new HashMap<>();
        timestamp.put(getResources().getString(R.string.time), new Date().getTime());
        firestore.collection(getString(R.string.Channels))
                .document(ChannelId).collection(getString(R.string.likes)).document(uId)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot == null)
                        return;

                    if (documentSnapshot.exists()) {
                        removeLike(uId, ChannelId);
                    } else {
                        firestore.collection(getString(R.string.Channels))
                                .document(ChannelId).collection(getString(R.string.likes)).document(uId)
                                .set(timestamp)
                                .addOnSuccessListener(aVoid -> likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid,
                                        0, 0, 0))
                                .addOnFailureListener(e -> {
                                    Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke,
                                            0, 0, 0);
                                });
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke,
                            0, 0, 0);
                });
    }

    /**
     * Deletes the like document; the hollow heart is shown on success and the solid one restored
     * on failure, since the like then still exists.
     */
    private void removeLike(String uId, String ChannelId) {
        firestore.collection(getString(R.string.Channels))
                .document(ChannelId).collection(getString(R.string.likes)).document(uId)
                .delete()
                .addOnSuccessListener(aVoid -> likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke,
                        0, 0, 0))
                .addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid,
                            0, 0, 0);
                });
    }

    /**
     * Fetches the next 5 older comments after lastChatDocument, newest first, and appends them at
     * the end of chats, which the reversed layout draws above the rows already shown. It is called
     * from the chat scroll listener whenever the list cannot scroll further toward its top, so
     * several calls can overlap.
     */
    private void loadMoreChats() {
        if (lastChatDocument == null || getContext() == null) {
            return;
        }

        chatQuery = firestore.collection(getString(R.string.Channels))
                .document(channelId).collection(getString(R.string.comments))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .startAfter(lastChatDocument).limit(5L);
        // Kept for the identity check in the callback; chatQuery itself is reassigned by later
        // calls.
        Query olderPageQuery = chatQuery;

        chatQuery.get().addOnCompleteListener(task -> {
            // Only the latest query counts: an older page asked again by another scroll, or for a
            // channel since left, is dropped.
            if (chatQuery != olderPageQuery)
                return;
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    // The cursor moves to the last, oldest document of this page. An empty page
                    // leaves it unchanged, so later scrolls ask for the same page again and add
                    // nothing.
                    lastChatDocument = (QueryDocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
                    for (QueryDocumentSnapshot i : task.getResult()) {
                        Chat chat = i.toObject(Chat.class);
                        if (chat == null)
                            return;

                        chat.withId(i.getId());
                        chats.add(chat);
                        chatAdapter.notifyItemInserted(chats.size() - 1);
                        // hasPendingWrites is true for documents holding local writes not yet
                        // confirmed by the server; it is used only for this log line.
                        String source = i.getMetadata().hasPendingWrites() ? "Local" : "Server";
                        Log.i("Chat", "Data fetched from " + source + "\n" + i.getData());
                    }
                }
            } else if (!isDetached()) {
                if (getContext() == null)
                    return;
                Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
            }

        });

    }

    /**
     * Asks for write-storage permission with request code 0, the code onRequestPermissionsResult
     * checks. When the platform says a rationale should be shown, an indefinite Snackbar explains
     * the need and asks only when OK is tapped; otherwise a toast appears and the request goes out
     * at once.
     */
    private void requestStoragePermission(View view) {
        if (getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(view,
                    "Write permission is required to save image to gallery",
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, v ->
                    {
                        if (getActivity() != null)
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    0);
                    }
            ).show();
        } else {
            if (!isDetached() || getContext() != null)
                Toast.makeText(getContext(), "Permission Required!", Toast.LENGTH_SHORT).show();

            if (getActivity() != null)
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
        }
    }

    /**
     * Runtime permission exists only from API 23 (M), so older devices save straight away. When
     * permission is missing, only a request is made; the screenshot is not taken after a grant, so
     * the share tap has to be repeated.
     */
    private void saveImage(String channelId, boolean isFromWebView) {
        if (isDetached() || getContext() == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                saveScreenshot(channelId, isFromWebView);
            } else {
                requestStoragePermission(dragLayout);
            }
        } else {
            saveScreenshot(channelId, isFromWebView);
        }
    }

    /**
     * The suffix is the same for every count, with no singular or plural form.
     */
    private void updateCommentCount(int commentCount) {
        commentCountText.setText(" " + countFormatter.formatCompact(commentCount) + " Komentar");
        animate(commentCountText, Techniques.Bounce);
    }

    /**
     * Chooses the singular or plural label: MANY becomes true only for counts above 1 and NONE
     * only for counts other than 0, so 0 and 1 give " Like" and 2 gives " Likes". Negative counts
     * also give " Like".
     */
    private void updateLikeCount(int likesCount) {
        final String likeText;
        boolean MANY = false, NONE = false;

        if (!MANY & likesCount > 1) {
            MANY = true;
        }

        if (!NONE & likesCount != 0) {
            NONE = true;
        }

        if (MANY & NONE) {
            likeText = " Likes";
        } else {
            likeText = " Like";
        }

        likeCountText.setText(" " + countFormatter.formatCompact(likesCount) + likeText);
        animate(likeCountText, Techniques.Bounce);
    }

    /**
     * Same rule as updateLikeCount: 0 and 1 views read " View", 5 views read " Views".
     */
    private void updateViewCount(int viewCount) {
        String viewText;
        boolean many = false, none = false;

        if (!many & viewCount > 1) {
            many = true;
        }

        if (!none & viewCount != 0) {
            none = true;
        }

        if (many & none) {
            viewText = " Views";
        } else {
            viewText = " View";
        }

        viewCountText.setText(" " + countFormatter.formatCompact(viewCount) + viewText);
        animate(viewCountText, Techniques.Bounce);
    }

    /**
     * Shows one stream at a time: the old player is released and the WebView paused and cleared
     * before either path starts. A URL containing ".m3u8" goes to a new StreamPlayer on
     * playerView; any other URL loads in the WebView. Calls with isExpanded false start HLS
     * playback and show the pause icon.
     */
    private void loadStream(String streamUrl, boolean isExpanded) {
        if (isDetached() || getContext() == null)
            return;

        releasePlayer();
        clearWebView();

        // The contains test alone decides; a URL ending in ".m3u8" always also contains it.
        if (streamUrl.endsWith(".m3u8") || streamUrl.contains(".m3u8")) {
            webViewActive = false;
            // The player is built with an empty Uri and the real stream is set just after, before
            // either start call.
            videoPlayer = new StreamPlayer(getContext(), playerView, Uri.parse(""));
            videoPlayer.setSourceUri(Uri.parse(streamUrl));
            videoPlayer.startOnNewApi();
            videoPlayer.startIfNeeded();

            // Exactly one of playerView and webView is visible; the refresh text goes with the
            // WebView.
            playButton.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            webRefreshText.setVisibility(View.INVISIBLE);

            // When isExpanded is true, which is always the case on the EventBus path, the
            // stream is prepared but stays paused. The early return also skips the share listener
            // set at the end of this method.
            if (isExpanded && playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(false);
                return;
            } else {
                // Playback keeps going, so the button shows pause and playing agrees with it.
                playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
                playing = true;
            }
        } else {
            // The web path leaves videoPlayer null after releasePlayer, so the play button handler
            // does nothing while a page is shown.
            webViewActive = true;
            playButton.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            webRefreshText.setVisibility(View.VISIBLE);
            // For URLs holding the marker checked here, the zoom depends on the measured header
            // width: 720 or less, including 0 before measurement, gives 115 percent; 721 to 1080
            // gives 170 percent; wider leaves the earlier scale in place. Other URLs get 0, the
            // WebView default scale.
            if (streamUrl.contains("viewhd")) {
                if (webViewWidth <= 720) {
                    webView.setInitialScale(115);
                } else if (webViewWidth <= 1080) {
                    webView.setInitialScale(170);
                }
            } else {
                webView.setInitialScale(0);
            }
            // Needed because clearWebView paused this view and pauseTimers stops JavaScript timers
            // for all WebViews in the process.
            webView.onResume();
            webView.resumeTimers();
            webView.loadUrl(streamUrl);
        }

        // The lambda reads channelId and webViewActive when tapped, so it always uses the channel
        // on screen at that moment.
        shareText.setOnClickListener(v -> saveImage(channelId, webViewActive));
    }

    /**
     * Saves and shares a still of the current stream: a frame copied from the player's
     * TextureView, or the app banner for web streams. The pictures folder is created first; mkdirs
     * returns false when the folder already exists, so a false result here is normal. The cast
     * assumes the player surface is a TextureView; any failure in the method is caught and
     * printed, and nothing is shared.
     */
    private void saveScreenshot(final String channelName, final boolean fromWebView) {
        try {
            if (isDetached() || getContext() == null)
                return;

            String state = Environment.getExternalStorageState();
            String rootDir = String.valueOf(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

            File folder = new File(rootDir);
            boolean success = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    success = folder.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                if (success) {
                    Log.d("LiveStream Fragment", "New folder is created.");
                }
            }
            Bitmap bitmap;
            if (fromWebView && getContext() != null) {
                // The web page cannot be captured, so the app banner is shared instead
                bitmap = loadBannerBitmap();
            } else {
                TextureView tView = (TextureView) playerView.getVideoSurfaceView();
                // No surface yet, for example before the stream has started, means nothing is
                // shared.
                if (tView == null)
                    return;
                // createBitmap copies the frame into a new Bitmap that the sharing helper
                // receives.
                bitmap = Bitmap.createBitmap(tView.getBitmap());
            }
            ShareImageHelper.saveAndShareBitmap(channelName, channelRecycler, bitmap);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Every count and layout animation in this fragment lasts 700 ms.
     */
    private void animate(View view, Techniques techniques) {
        YoYo.with(techniques)
                .duration(700)
                .playOn(view);
    }

    /**
     * Handles request code 0 from requestStoragePermission; success needs exactly one result and
     * that result granted, and any other shape counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (!isDetached() || getContext() != null)
                    Toast.makeText(getContext(),
                            "Successful! You can now save chart as image.",
                            Toast.LENGTH_SHORT).show();
            } else {
                if (!isDetached() || getContext() != null)
                    Toast.makeText(getContext(),
                            "Saving failed!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The three release calls run in this order, and the field is then nulled so onResume, onStart
     * and the play button skip the player until loadStream builds a new one.
     */
    private void releasePlayer() {
        if (videoPlayer != null) {
            videoPlayer.releaseBeforeApi24();
            videoPlayer.releaseOnNewApi();
            videoPlayer.releaseMedia();
            videoPlayer = null;
        }
    }

    /**
     * Pauses the WebView and its timers and wipes history and cache, disk files included by the
     * true flag; the view is kept for reuse, and loadStream resumes it for the next web stream.
     */
    private void clearWebView() {
        webView.onPause();
        webView.pauseTimers();
        webView.clearHistory();
        webView.clearCache(true);
    }

    /**
     * Called at the start of each successful channel response so the list is rebuilt from scratch;
     * the message stays visible until the first accepted channel hides it.
     */
    private void showNoChannels() {
        channels.clear();
        channelAdapter.notifyDataSetChanged();
        noContentText.setVisibility(View.VISIBLE);
        noContentText.setText("No channel available for now...");
    }

    /**
     * Resumes the player and WebView, shows the pause icon and installs the back-key handling on
     * the fragment's root view.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (videoPlayer != null) {
            videoPlayer.startIfNeeded();
        }

        // Without a context or player view the back-key handler below is never installed.
        if (getContext() == null || playerView == null) {
            return;
        }

        if (webView != null)
            webView.onResume();

        if (playerView.getPlayer() != null) {
            playerView.getPlayer().setPlayWhenReady(true);
        }
        playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
        playing = true;

        if (getView() == null || getActivity() == null)
            return;

        // The root view must be focusable in touch mode and focused, or it receives no key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Back is handled on key-up only and always consumed: a hidden drag layout passes it
            // to the activity; otherwise a bottom view at alpha exactly 1 expands the layout, a
            // channel list scrolled down scrolls to the top, and in any other case the activity
            // handles it.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                if (dragLayout.getVisibility() == View.INVISIBLE) {
                    getActivity().onBackPressed();
                } else {
                    if (dragLayout.getBottomView().getAlpha() == 1) {
                        dragLayout.expand();
                    } else if (channelRecycler.canScrollVertically(-1)) {
                        channelRecycler.smoothScrollToPosition(0);
                    } else {
                        getActivity().onBackPressed();
                    }
                }
                return true;
            }

            return false;
        });
    }

    /**
     * Pauses the WebView and playback and shows the play icon, so the next resume or start shows
     * pause again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null)
            webView.onPause();

        if (getContext() != null && playerView != null) {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(false);
            }
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
            playing = false;
        }
    }

    /**
     * Tears down everything that outlives the view: destroys the WebView, detaches adapters,
     * releases the player media, removes all five Firestore listeners and unregisters from
     * EventBus. The listener fields are not nulled afterwards.
     */
    @Override
    public void onDetach() {
        if (webView != null) {
            webView.destroy();
        }
        if (channelRecycler != null) {
            channelRecycler.setAdapter(null);
        }
        if (channelLayoutManager != null) {
            channelLayoutManager.setRecycleChildrenOnDetach(true);
        }

        if (videoPlayer != null) {
            videoPlayer.releaseMedia();
        }

        if (viewListener != null) {
            viewListener.remove();
        }
        if (likesListener != null) {
            likesListener.remove();
        }

        if (commentsListener != null) {
            commentsListener.remove();
        }

        if (userLikeListener != null) {
            userLikeListener.remove();
        }

        if (chatListener != null) {
            chatListener.remove();
        }

        if (channelRecycler != null) {
            channelRecycler.setAdapter(null);
        }

        if (chatRecycler != null) {
            chatRecycler.setAdapter(null);
        }

        if (chatLayoutManager != null)
            chatLayoutManager.setRecycleChildrenOnDetach(true);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDetach();
    }

    /**
     * Delivered on the main thread. Reuses submitPost with "0" as placeholder counts and
     * isExpanded true, so an HLS stream is prepared but left paused. The index must be inside
     * channels, or get throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LastSelectedChannel lastSelectedChannel) {
        submitPost(channels.get(lastSelectedChannel.index).getTitle(),
                channels.get(lastSelectedChannel.index).getUrl(),
                "0",
                "0",
                lastSelectedChannel.index,
                true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check is needed because onStart can run again without onDetach in between, and
        // registering a subscriber twice throws in EventBus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (videoPlayer != null) {
            videoPlayer.startOnNewApi();
        }

        if (webView != null) {
            webView.onResume();
        }

        if (getContext() != null && playerView != null) {
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(true);
            }
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
            playing = true;
        }
    }

    /**
     * Mirrors onPause for the stopped state.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getContext() != null && playerView != null) {
            if (webView != null) {
                webView.onPause();
            }
            if (playerView.getPlayer() != null) {
                playerView.getPlayer().setPlayWhenReady(false);
            }
            playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
            playing = false;
        }
    }

    /**
     * Switches the screen to the channel at selectedPosition. Note that channelName is both the
     * shown title and the Firestore document id under the Channels collection. The order matters:
     * chat state is reset and the query handle nulled before any new query starts, so late
     * callbacks for the old channel fail their identity checks and add nothing.
     */
    @Override
    public void submitPost(String channelName, String streamUrl, String viewCount,
                           String commentsCount, int selectedPosition, boolean isExpanded) {
        if (isDetached() || getContext() == null)
            return;

        selectedIndex = selectedPosition;
        channelId = channelName;
        initialLoad = true;

        // The adapter is taken off before chats is cleared, and a new adapter bound to channelName
        // replaces it.
        chatRecycler.setAdapter(null);
        chats.clear();
        chatAdapter.notifyDataSetChanged();
        if (chatListener != null)
            chatListener.remove();
        chatListener = null;
        lastChatDocument = null;
        // Nulling the handle invalidates any page query still running for the previous channel.
        chatQuery = null;

        chatAdapter = new ChatAdapter(getContext(), chats, channelName, false);
        chatRecycler.setAdapter(chatAdapter);

        loadStream(streamUrl, isExpanded);
        dragLayout.setVisibility(View.VISIBLE);
        animate(dragLayout, Techniques.FlipInX);

        // The layout is shown with a flip animation and then collapsed.
        dragLayout.collapse();

        // Without clearing, each channel switch would stack another scroll listener and multiply
        // loadMoreChats calls.
        chatRecycler.clearOnScrollListeners();
        chatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // True whenever the list is at its top edge, which the reversed layout makes the
                // oldest end; onScrolled also fires with zero deltas after layout changes.
                if (!recyclerView.canScrollVertically(-1) && !isDetached()) {
                    //top of list - load more chats
                    loadMoreChats();
                }
            }
        });

        channelNameText.setText(channelName);
        // The passed strings show until the snapshot listeners below deliver real counts.
        viewCountText.setText(viewCount);
        commentCountText.setText(commentsCount);
        noCommentText.setVisibility(View.VISIBLE);
        // The previous channel's listeners must go first, or their updates would keep overwriting
        // this channel's counts.
        if (viewListener != null) viewListener.remove();
        if (likesListener != null) likesListener.remove();
        if (commentsListener != null) commentsListener.remove();
        if (userLikeListener != null) userLikeListener.remove();
        viewListener = firestore.collection(getString(R.string.Channels))
                .document(channelName).addSnapshotListener((documentSnapshot, e) -> {
                    if (e == null && getContext() != null) {
                        if (documentSnapshot != null && documentSnapshot.get(getString(R.string.views).toLowerCase()) != null) {
                            // The lowercased views field is parsed with Integer.parseInt on its
                            // string form, so a non-integer value throws NumberFormatException.
                            // A missing field or channel
                            // document shows 0.
                            int views = Integer.parseInt(String.valueOf(documentSnapshot.get(getString(R.string.views).toLowerCase())));
                            updateViewCount(views);
                        } else {
                            updateViewCount(0);
                        }
                    }
                });

        // Each like is one document keyed by a user id, so the count is the number of documents in
        // the likes subcollection; a null snapshot shows 0.
        likesListener = firestore.collection(getString(R.string.Channels))
                .document(channelName).collection(getString(R.string.likes)).addSnapshotListener((querySnapshot, e) -> {
                    if (e == null && getContext() != null) {
                        if (querySnapshot != null) {
                            int likeCounts = querySnapshot.size();
                            updateLikeCount(likeCounts);
                        } else {
                            updateLikeCount(0);
                        }
                    }
                });
        // The comment count is the size of the whole comments subcollection, delivered again on
        // every change.
        commentsListener = firestore.collection(getString(R.string.Channels))
                .document(channelName).collection(getString(R.string.comments)).addSnapshotListener((querySnapshot, e) -> {
                    if (e == null && getContext() != null) {
                        if (querySnapshot != null) {

                            int commentCount = querySnapshot.size();
                            updateCommentCount(commentCount);
                        } else {
                            updateCommentCount(0);
                        }
                    }
                });

        // Tracks only the signed-in user's like document to pick a solid or hollow heart; without
        // a user, the icon keeps whatever state it last had.
        if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                !(FirebaseAuth.getInstance().getCurrentUser().getUid().isEmpty())) {

            userLikeListener = firestore.collection(getString(R.string.Channels))
                    .document(channelName).collection(getString(R.string.likes))
                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .addSnapshotListener((documentSnapshot, e) -> {
                        if (e == null && getContext() != null) {
                            if (documentSnapshot != null && documentSnapshot.exists()) {

                                likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid,
                                        0, 0, 0);
                            } else {
                                likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke,
                                        0, 0, 0);
                            }
                        }
                    });
        }

        // Posts a trimmed, non-empty comment holding the time, text and uid, under an id made from
        // the current time. The input is cleared at once rather than after the write, and a
        // successful write scrolls to the newest row at index 0.
        sendButton.setOnClickListener(v -> {
            if (commentInput.getText() == null) {
                return;
            }

            if (commentInput.getText().toString().trim().isEmpty()) {
                return;
            }
            if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(getContext(), "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                return;
            }
            Map<String, Object> timestamp = new HashMap<>();
            timestamp.put(getString(R.string.time), new Date().getTime());
            timestamp.put(getString(R.string.description), commentInput.getText().toString().trim());
            timestamp.put(getString(R.string.uid), FirebaseAuth.getInstance().getCurrentUser().getUid());
            firestore.collection(getString(R.string.Channels))
                    .document(channelName).collection(getString(R.string.comments))
                    .document(dateFormat.format(new Date().getTime()))
                    .set(timestamp)
                    .addOnSuccessListener(aVoid -> {
                        chatRecycler.smoothScrollToPosition(0);
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });

            commentInput.setText(null);
        });

        likeCountText.setOnClickListener(v -> toggleLike(channelName));

        // Opens the user list with a path made from the string resources, in the form
        // collection/channel/likes subcollection.
        likeCountText.setOnLongClickListener(v -> {
            startActivity(new Intent(getContext(), UserListActivity.class)
                    .putExtra(getString(R.string.itemId), getString(R.string.Channels) +
                            "/" + channelName + "/" + getString(R.string.likes)));
            return false;
        });

        // First page: the 10 newest comments. Its completion callback adds them in newest-first
        // order and records the cursor for loadMoreChats.
        chatQuery = firestore.collection(getString(R.string.Channels))
                .document(channelName).collection(getString(R.string.comments))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(10L);
        Query firstPageQuery = chatQuery;

        chatQuery.get().addOnCompleteListener(task -> {
            // An answer to a query made for a channel that has since been left is dropped.
            if (chatQuery != firstPageQuery)
                return;
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    // Only the first page sets the cursor; a page answered after initialLoad was
                    // cleared leaves it alone.
                    if (initialLoad) {
                        lastChatDocument = (QueryDocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
                    }

                    int position = 0;
                    for (QueryDocumentSnapshot i : task.getResult()) {
                        Chat chat = i.toObject(Chat.class);
                        if (chat == null)
                            continue;

                        chat.withId(i.getId());
                        chats.add(chat);
                        chatAdapter.notifyItemInserted(chats.size() - 1);
                        String source = i.getMetadata().hasPendingWrites() ? "Local" : "Server";
                        Log.i("Chat", "Data fetched from " + source + "\n" + i.getData());

                        // initialLoad is cleared after the last document of the page, so live
                        // additions are accepted only once the first page has been shown.
                        if (position == task.getResult().size() - 1) {
                            initialLoad = false;
                        }
                        position++;
                    }

                    noCommentText.setVisibility(View.GONE);
                } else {
                    // An empty channel also ends the initial load, so the first live comment will
                    // appear.
                    initialLoad = false;
                }
            }

        });

        // Live comment listener for the current channel. It is removed and replaced on every
        // submitPost call.
        // Its first snapshot lists the comments already there, which the first page shows.
        final boolean[] firstSnapshot = {true};
        // Applies live changes to chats: additions outside the first page go to index 0, and edits
        // and deletions are matched by document id against the rows loaded so far.
        chatListener = firestore.collection(getString(R.string.Channels))
                .document(channelName).collection(getString(R.string.comments)).addSnapshotListener((querySnapshot, e) -> {
                    if (e != null || getContext() == null || isDetached()) {
                        Log.w("Chat", "ERROR : ", e);
                        Crashlytics.logException(e);
                        return;
                    }

                    if (querySnapshot != null) {
                        for (DocumentChange documentChange : querySnapshot.getDocumentChanges()) {
                            switch (documentChange.getType()) {
                                case ADDED:
                                    // Only new comments after the first page are put on top
                                    if (!initialLoad && !firstSnapshot[0] && !querySnapshot.getMetadata().hasPendingWrites()) {
                                        Chat chat = documentChange.getDocument().toObject(Chat.class);
                                        chat.withId(documentChange.getDocument().getId());
                                        // Index 0 is the newest row, drawn at the bottom by the
                                        // reversed layout, and the list scrolls there.
                                        chats.add(0, chat);
                                        chatAdapter.notifyItemInserted(0);
                                        chatRecycler.smoothScrollToPosition(0);

                                        if (noCommentText.getVisibility() == View.VISIBLE) {
                                            noCommentText.setVisibility(View.GONE);
                                        }
                                    }
                                    break;

                                case MODIFIED:
                                    // Linear search by id; comments not loaded into chats are
                                    // ignored.
                                    for (int i = 0; i < chats.size(); i++) {
                                        if (documentChange.getDocument().getId().equals(chats.get(i).DocumentID)) {
                                            Chat chat = documentChange.getDocument().toObject(Chat.class);
                                            chat.withId(documentChange.getDocument().getId());
                                            chats.set(i, chat);
                                            chatAdapter.notifyItemChanged(i);
                                            Log.i("Chat", "Updated Post: " + chats.get(i).getDescription());
                                            break;
                                        }
                                    }
                                    break;

                                case REMOVED:
                                    for (int i = 0; i < chats.size(); i++) {
                                        if (documentChange.getDocument().getId().equals(chats.get(i).DocumentID)) {
                                            Log.i("Chat", "Removed Post: " + chats.get(i).getDescription());
                                            chats.remove(i);

                                            chatAdapter.notifyItemRemoved(i);
                                            // Rows after the removed one are rebound so their
                                            // positions stay current in the adapter.
                                            chatAdapter.notifyItemRangeChanged(i, chats.size());

                                            if (chats.isEmpty()) {
                                                noCommentText.setVisibility(View.VISIBLE);
                                            }

                                            break;
                                        }
                                    }
                                    break;
                            }
                        }
                        // Cleared after any non-null snapshot, so only the first delivery is
                        // skipped for additions.
                        firstSnapshot[0] = false;
                    }
                });
    }


    /**
     * Decodes the banner resource again on every call; used as the shared image for web streams.
     */
    private Bitmap loadBannerBitmap() {
        return BitmapFactory.decodeResource(
                getResources(),
                R.drawable.app_banner);
    }

    /**
     * Fetches the channel list with a fresh Volley queue and no caching, so each call, including a
     * retry tap, gets current data. The success handler empties channels, then adds only entries
     * whose stream_key is "othersource" and whose title lacks the text checked here. Each Channel
     * takes stream_url, title, a fixed description, cover and is_fullscreen. An entry with a
     * missing key throws JSONException and is skipped and logged while the rest still load.
     */
    void loadChannels() {
        if (isDetached() || getContext() == null)
            return;

        noContentText.setText(R.string.fetch);
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        Request<JSONArray> request = new JsonArrayRequest(Request.Method.GET, CampaignModel.getCHANNELS(), null,
                jsonArray -> {
                    showNoChannels();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {

                            // Leaves the loop if the fragment lost its context partway through.
                            if (isDetached() || getContext() == null)
                                return;

                            JSONObject object = jsonArray.getJSONObject(i);
                            if (object.getString("stream_key").equals("othersource") &&
                                    !object.getString("title").contains("7Bet")) {
                                channels.add(new Channel(object.getString("stream_url"),
                                        object.getString("title"), getString(R.string.desc_stream),
                                        object.getString("cover"), object.getInt("is_fullscreen")));
                                channelAdapter.notifyItemInserted(channels.size() - 1);
                                noContentText.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                }, volleyError -> {
                    // On failure the message becomes tappable and reruns this method.
                    if (isDetached() || getContext() == null)
                        return;

                    noContentText.setVisibility(View.VISIBLE);
                    noContentText.setText(R.string.error);
                    noContentText.setOnClickListener(v -> loadChannels());
                });
        request.setShouldCache(false);
        requestQueue.getCache().clear();
        // One request per queue: its threads stop once the request is done.
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(request);
    }

    /**
     * Assigned in initUI and used by the listeners set in onCreateView.
     */
    private AppCompatImageButton dropDownBtn, minimizeBtn;

    /**
     * Finds the views, wires both lists and adapters, sets up the WebView and attaches the toggle
     * handlers. It keeps the activity's screen on, resets web cookies before the WebView is
     * configured, and gives the chat list a placeholder adapter with an empty channel name until
     * submitPost replaces it.
     */
    private void initUI(final View root) {

        if (getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        noContentText = root.findViewById(R.id.noContent);
        channelRecycler = root.findViewById(R.id.channelRecycler);
        channelAdapter = new ChannelAdapter(this, channels, getContext());
        channelLayoutManager = new LinearLayoutManager(getContext());
        channelRecycler.setLayoutManager(channelLayoutManager);
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);
        chatAdapter = new ChatAdapter(getContext(), chats, "", false);

        CookieHelper.clearWebCookies();
        CookieHelper.installCookieManager();
        dragLayout = root.findViewById(R.id.dragLayout);
        viewCountText = root.findViewById(R.id.viewCount);
        likeCountText = root.findViewById(R.id.likeCount);
        commentCountText = root.findViewById(R.id.commentCount);
        shareText = root.findViewById(R.id.shareTxtView);
        playButton = root.findViewById(R.id.playBack);
        dropDownBtn = root.findViewById(R.id.dropDown);
        minimizeBtn = root.findViewById(R.id.minimizeBtn);
        noCommentText = root.findViewById(R.id.noComment);
        chatRecycler = root.findViewById(R.id.liveChatRecycler);
        chatLayoutManager = new LinearLayoutManager(getContext());
        // Reversed so index 0, the newest comment, sits at the bottom and older pages grow upward.
        chatLayoutManager.setReverseLayout(true);
        chatRecycler.setAdapter(chatAdapter);
        chatRecycler.setLayoutManager(chatLayoutManager);
        webView = root.findViewById(R.id.webView);
        sendButton = root.findViewById(R.id.sendBtn);
        webRefreshText = root.findViewById(R.id.webRefresh);
        playerView = root.findViewById(R.id.playerView);
        commentInput = root.findViewById(R.id.commentEditTxt);
        detailLayout = root.findViewById(R.id.linearDetail);
        channelNameText = root.findViewById(R.id.channelName);

        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();

        // Measures the header width once, after its first layout, for the zoom choice in
        // loadStream.
        ViewTreeObserver vto = dragLayout.getHeaderView().getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    webViewWidth = dragLayout.getHeaderView().getWidth();
                }
            });
        }
        // Sets the starting label, " 0 Like", before any channel is chosen.
        updateLikeCount(0);

        // Returning true cancels every navigation started from inside the page, so only loadUrl
        // from loadStream changes what the WebView shows.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public View getVideoLoadingProgressView() {
                Toast.makeText(getContext(), "Loading", Toast.LENGTH_SHORT).show();
                return root;
            }

            // Alert, confirm and prompt dialogs from page scripts are cancelled and reported as
            // handled, so none is ever shown.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                      JsPromptResult result) {
                result.cancel();
                return true;
            }

        });

        // Scripts, DOM storage, zoom, wide viewport and autoplay without a user gesture are on;
        // file access from pages is off.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // From Lollipop on, third-party cookies have to be allowed per WebView; older versions
        // only have the global accept switch.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Every page receives this fixed mobile browser user-agent string instead of the WebView
        // default.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Mobile Safari/537.36");
        // Each tap flips the detail panel and its arrow together; the panel's first state is
        // whatever the layout sets.
        channelNameText.setOnClickListener(v -> {

            if (detailsExpanded) {
                detailsExpanded = false;
                channelNameText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_down,0);
                detailLayout.setVisibility(View.GONE);
            } else {
                detailsExpanded = true;
                channelNameText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_arrow_up,0);
                detailLayout.setVisibility(View.VISIBLE);
            }
        });

        // Pauses or resumes the current HLS stream and keeps the icon and playing in step; it does
        // nothing while no player exists, as on web streams.
        playButton.setOnClickListener(v -> {

            if (videoPlayer == null || getContext() == null || playerView.getPlayer() == null) {
                return;
            }

            if (playing) {
                playerView.getPlayer().setPlayWhenReady(false);
                playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
                playing = false;
            } else {
                playerView.getPlayer().setPlayWhenReady(true);
                playButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
                playing = true;
            }
        });
    }

}
