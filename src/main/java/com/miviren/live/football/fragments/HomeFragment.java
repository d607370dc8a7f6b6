/*
 * Builds the home screen from four parts: a header pager of up to five fullscreen channels that
 * advances by itself and shows page dots, a horizontal row of further channels, a horizontal list
 * of posts from Firestore, and a rotating ad banner. onCreateView binds the views and adapters. It
 * then loads channels over Volley, but only when isTARGET holds, sets up the post list and starts
 * the banner. Posts arrive newest first in pages of five, and more are fetched when the list is
 * scrolled to its end; a snapshot listener applies later additions, edits and removals to the same
 * list. Timers are cancelled with the view, and the post listener is removed on detach.
 */
package com.miviren.live.football.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.miviren.live.football.R;
import com.miviren.live.football.adapters.HeaderPagerAdapter;
import com.miviren.live.football.adapters.PostAdapter;
import com.miviren.live.football.adapters.ChannelAdapter2;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.models.Post;
import com.miviren.live.football.models.TabMovePosition;
import com.miviren.live.football.utils.HtmlTextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class HomeFragment extends Fragment {

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    private ProgressBar postProgress, channelProgress;
    private LinearLayoutManager channelLayoutManager;
    private LinearLayoutManager postLayoutManager;
    private AppCompatTextView noAnnouncement, noChannel;
    /**
     * Last document of the newest page fetched; the next page starts after it. Null means no page
     * has been fetched yet, which makes loadMorePosts do nothing.
     */
    private DocumentSnapshot lastVisibleDocument;
    private RecyclerView postRecycler;
    private ChannelAdapter2 channelAdapter;
    private RecyclerView channelRecycler;
    /**
     * posts backs postAdapter, which has no header row: adapter positions are list indexes.
     */
    private final List<Post> posts = new ArrayList<>();
    /**
     * Backs channelAdapter and holds only the channels found after the first five fullscreen ones.
     */
    private final List<Channel> channels = new ArrayList<>();
    private PostAdapter postAdapter;
    private ViewPager headerPager;
    private HeaderPagerAdapter pagerAdapter;
    private LinearLayoutCompat dotLayout;
    /**
     * Index of the page shown in headerPager; the page listener keeps it current and the pager
     * timer advances it.
     */
    private int currentPage;
    /**
     * True until the first page of posts is in; while it is true the snapshot listener adds no new
     * posts.
     */
    private boolean firstPage = true;
    private ListenerRegistration postListener;
    /**
     * The most recent post query; loadMorePosts compares its own query against this one to drop
     * stale pages.
     */
    private Query postQuery;
    /**
     * At most five channels shown in headerPager; updateDots makes one dot per entry.
     */
    private final List<Channel> fullscreenChannels = new ArrayList<>();
    /**
     * Set once the pager has been built for this view, so later fullscreen channels go to the row
     * instead.
     */
    private boolean pagerInitialized;
    private AppCompatImageView bannerImage;
    /**
     * Next banner to show; it wraps to zero when it reaches the banner count.
     */
    private int bannerIndex;
    /**
     * Both timers run on their own threads and are cancelled in onDestroyView.
     */
    private Timer bannerTimer, pagerTimer;

    /**
     * Fetches the next five posts after lastVisibleDocument, using the same uid filter and
     * descending time order as the first page, and appends them to the end of posts.
     */
    private void loadMorePosts() {
        if (lastVisibleDocument != null) {
            postQuery = firestore.collection(getResources().getString(R.string.posts))
                                 .whereEqualTo(getString(R.string.uid), CampaignModel.getUID())
                                 .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                                 .startAfter(lastVisibleDocument)
                                 .limit(5);
            Query pageQuery = postQuery;
            postQuery.get().addOnCompleteListener(task -> {
                // Only the latest query counts: the same page asked again by another scroll event
                // is added once.
                if (postQuery != pageQuery) {
                    return;
                }
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        if (!task.getResult().isEmpty()) {
                            // Moving the cursor to the last document of this page lets the next
                            // call continue after it; an empty page leaves the cursor where it
                            // was.
                            lastVisibleDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                            for (DocumentSnapshot document : task.getResult()) {
                                Post model = document.toObject(Post.class);
                                if (model != null) {
                                    model.withId(document.getId());
                                    posts.add(model);
                                    // Each insert is announced at its own index, so the adapter
                                    // stays in step with posts.
                                    postAdapter.notifyItemInserted(posts.size()-1);
                                    Log.i("Social", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());
                                }
                            }
                        }
                    }
                } else {
                    // Either condition skips the toast. task.getException() must be non-null
                    // below, or Objects.requireNonNull throws NullPointerException.
                    if (isDetached() || getContext() == null) {
                        return;
                    }
                    Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Every 20 seconds, starting at once, shows the next banner from the campaign's JSON array;
     * each entry gives an image url and a redirect url. Nothing starts unless isFetchAds and
     * isTARGET both hold and the array is non-empty.
     */
    private void startBannerRotation() {
        try {
            if (CampaignModel.isFetchAds() && CampaignModel.isTARGET()) {
                try {
                    // A banner string that is not a JSON array is logged to Crashlytics, and no
                    // timer starts.
                    JSONArray banners = new JSONArray(CampaignModel.getBANNERS());
                    if (banners.length() > 0) {
                        bannerTimer = new Timer();
                        bannerTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    //Setting index to 0 if it has reached end
                                    if (bannerIndex == banners.length()) {
                                        // With three banners the timer shows indexes 0, 1 and 2,
                                        // then finds bannerIndex at 3 and starts over at 0.
                                        bannerIndex = 0;
                                    }
                                    //current banner object
                                    JSONObject o = banners.getJSONObject(bannerIndex);
                                    //url of image to display
                                    String url = o.getString("url");
                                    //url to redirect on click
                                    String redirectUrl = o.getString("redirect");
                                    // The timer thread cannot touch views, so the work is posted
                                    // to the activity; it is skipped once the fragment has no
                                    // activity.
                                    if (getActivity() != null) {
                                        //ui changes can only be executed in UI thread
                                        //to achieve that we need to run the actions in this function on UI thread
                                        getActivity().runOnUiThread(() -> {
                                            // bannerImage is null until onCreateView binds it.
                                            if (bannerImage != null) {
                                                try {
                                                    //making banner visible
                                                    bannerImage.setVisibility(View.VISIBLE);
                                                    //loading image from url
                                                    com.bumptech.glide.Glide.with(getActivity())
                                                       .load(url)
                                                       .diskCacheStrategy(DiskCacheStrategy.DATA)
                                                       .into(bannerImage);
                                                    //on click listener to open redirect url
                                                    bannerImage.setOnClickListener(view -> {
                                                        try {
                                                            //launch an intent to open the url
                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)));
                                                        } catch (Exception e) {
                                                            //execute only when no app is available to handle url
                                                            Toast.makeText(getActivity(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    // The index moves on only when the image load and
                                                    // the click listener were set up without throwing;
                                                    // otherwise the same banner is tried again next
                                                    // time.
                                                    bannerIndex = bannerIndex + 1;
                                                } catch (Exception e) {
                                                    //do nothing
                                                }
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }
                            }
                        }, 0, 20000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        } catch (Exception ignored) {
            // Any other exception from the campaign flags or the timer set-up ends up here and is
            // logged under one fixed message.
            Crashlytics.logException(new Exception("Invalid boolean."));
        }

    }

    /**
     * Rebuilds the dot row from scratch on every page change: one grey bullet per header channel,
     * then the bullet at current turns white. When the count is non-zero, current must be below
     * the header channel count.
     */
    private void updateDots(int current) {
        int dotsCount = fullscreenChannels.size();
        AppCompatTextView[] dots = new AppCompatTextView[dotsCount];
        dotLayout.removeAllViews();

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new AppCompatTextView(headerPager.getContext());
            dots[i].setText(HtmlTextHelper.fromHtmlText("&#8226"));
            dots[i].setTextSize(30);
            dots[i].setTextColor(headerPager.getContext().getResources().getColor(R.color.grey));
            dotLayout.addView(dots[i]);
        }

        // Skipping the highlight when there are no channels keeps dots[current] from indexing an
        // empty array.
        if (dotsCount > 0) {
            dots[current].setTextSize(30);
            dots[current].setTextColor(headerPager.getContext().getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Keeps currentPage in step with the page chosen by the user or the timer, so auto-advance
     * continues from the page actually shown.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int pos) {
            updateDots(pos);
            currentPage = pos;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Downloads the channel list from the campaign's channels url and splits the matching entries
     * between the header pager and the channel row.
     */
    private void loadChannels() {
        if (isDetached() || getContext() == null) {
            return;
        }
        // A new view builds its header pager and channel row again.
        channels.clear();
        fullscreenChannels.clear();
        pagerInitialized = false;
        channelProgress.setVisibility(View.VISIBLE);
        noChannel.setVisibility(View.GONE);
        channelRecycler.setLayoutManager(channelLayoutManager);
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);
        channelRecycler.setItemViewCacheSize(5);
        channelRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);
        RequestQueue queue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        com.android.volley.Request<JSONArray> request = new com.android.volley.toolbox.JsonArrayRequest(com.android.volley.Request.Method.GET, CampaignModel.getCHANNELS(), null,
                cornerkicks -> {
                    // The loop stops early once the fragment is detached or loses its context,
                    // because building each channel needs getString.
                    for (int i = 0; i < cornerkicks.length() && (!isDetached() && getContext() != null); i++) {
                        try {
                            JSONObject streams = cornerkicks.getJSONObject(i);
                            // An entry is taken only if its stream_key is othersource, its
                            // is_fullscreen is non-zero and its title lacks the given word; every
                            // other entry is skipped.
                            if (streams.getString("stream_key").equals("othersource") && streams.getInt("is_fullscreen") != 0 && !streams.getString("title").contains("7Bet")) {
                                Channel channel = new Channel(streams.getString("stream_url"), streams.getString("title"), getString(R.string.desc_stream), streams.getString("cover"), streams.getInt("is_fullscreen"));
                                // With seven matching entries, the first five go to
                                // fullscreenChannels and the fifth also builds the pager; the
                                // sixth and seventh land in channels at positions 0 and 1. With
                                // fewer than five, the pager is never built and no entry reaches
                                // the row.
                                if (fullscreenChannels.size() < 5) {
                                    fullscreenChannels.add(channel);
                                }
                                if (fullscreenChannels.size() == 5 && !pagerInitialized) {
                                    pagerAdapter = new HeaderPagerAdapter(getContext(), fullscreenChannels);
                                    headerPager.setAdapter(pagerAdapter);
                                    headerPager.addOnPageChangeListener(pageChangeListener);
                                    pagerInitialized = true;
                                    updateDots(0);
                                    headerPager.setVisibility(View.VISIBLE);
                                    // The Handler is bound to the thread running this callback,
                                    // which for Volley responses is the main thread.
                                    final Handler handler = new Handler();
                                    final Runnable Update = () -> {
                                        // With five pages, currentPage goes 0, 1, 2, 3, 4, then
                                        // wraps from 5 back to 0, scrolling smoothly every five
                                        // seconds.
                                        if (++currentPage == pagerAdapter.getCount()) {
                                            currentPage = 0;
                                        }
                                        headerPager.setCurrentItem(currentPage, true);
                                    };
                                    pagerTimer = new Timer();
                                    // The timer starts with no delay and a 5000 ms period; the
                                    // task is handed the fragment, the handler and Update.
                                    pagerTimer.schedule(new HandlerTimerTask(HomeFragment.this, handler, Update), 0, 5000);
                                } else if (pagerInitialized) {
                                    channels.add(channel);
                                    channelAdapter.notifyItemInserted(channels.size() - 1);
                                }
                                // The spinner goes away only once the row has an entry, so it
                                // stays while fewer than six matching channels have arrived.
                                if (!channels.isEmpty()) {
                                    channelProgress.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // No header channels at all means the list was empty or nothing matched; the
                    // spinner then gives way to the no-channel text.
                    if (fullscreenChannels.isEmpty() && getContext() != null) {
                        channelProgress.setVisibility(View.GONE);
                        noChannel.setVisibility(View.VISIBLE);
                        noChannel.setText(getResources().getString(R.string.no_channel));
                    }
                }, volleyError -> {
            if (isDetached() || getContext() == null) {
                return;
            }
            channelProgress.setVisibility(View.GONE);
            noChannel.setVisibility(View.VISIBLE);
            noChannel.setText(getResources().getString(R.string.error));
            // After a failed request, a tap on the message retries the whole load, which clears
            // both lists first.
            noChannel.setOnClickListener(v -> loadChannels());
        });
        // Caching is off and the queue cache is emptied, so each load asks the server again.
        request.setShouldCache(false);
        queue.getCache().clear();
        // One request per queue: its threads stop once the request is done.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Loads the first page of five posts and registers a snapshot listener that keeps posts
     * current afterwards. Both use the same uid filter; the paged queries also order by time,
     * newest first.
     */
    private void setupPostList() {
        if (isDetached() || getContext() == null) {
            return;
        }
        // A new view starts from the first page again.
        firstPage = true;
        posts.clear();
        lastVisibleDocument = null;
        // The post list scrolls horizontally, so reaching its right end asks for the next page.
        // Each scroll callback at that end asks again, and loadMorePosts keeps only the latest
        // request.
        postRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollHorizontally(1) && !isDetached() && getContext() != null) {
                    loadMorePosts();
                }
            }
        });
        postRecycler.setLayoutManager(postLayoutManager);
        postRecycler.setAdapter(postAdapter);
        postRecycler.setHasFixedSize(true);
        postRecycler.setItemViewCacheSize(5);
        postRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);
        postQuery = firestore.collection(getResources().getString(R.string.posts))
                             .whereEqualTo(getString(R.string.uid), CampaignModel.getUID())
                             .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                             .limit(5);
        postQuery.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    // Clearing here drops anything left in posts, so the first page always starts
                    // at index 0.
                    if (firstPage) {
                        posts.clear();
                        lastVisibleDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                    }
                    int i = 0;
                    for (DocumentSnapshot document : task.getResult()) {
                        Post snapshot = document.toObject(Post.class);
                        if (snapshot != null) {
                            snapshot.withId(document.getId());
                            posts.add(snapshot);
                            postAdapter.notifyItemInserted(posts.size()-1);
                            Log.i("Social", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());
                            // firstPage turns false only after the last document of the page is
                            // added, which opens the snapshot listener to new posts.
                            if (i == task.getResult().size() - 1) {
                                firstPage = false;
                            }
                            i++;
                        } else {
                            // A document that does not convert ends the callback early, before the
                            // spinner is hidden and before firstPage is cleared.
                            return;
                        }
                    }
                    postProgress.setVisibility(View.GONE);
                    noAnnouncement.setVisibility(View.GONE);
                } else {
                    // An empty first page still clears firstPage, so new posts can arrive through
                    // the listener; the empty-list text is shown.
                    firstPage = false;
                    postProgress.setVisibility(View.GONE);
                    noAnnouncement.setVisibility(View.VISIBLE);
                }
            } else {
                postProgress.setVisibility(View.GONE);
                noAnnouncement.setVisibility(View.VISIBLE);
            }
        });
        // A listener from an earlier view is removed before a new one is registered, so each
        // change is applied once.
        if (postListener != null) postListener.remove();
        // The listener's first snapshot lists the posts already there, which the first page shows.
        final boolean[] firstSnapshot = {true};
        postListener = firestore.collection(getResources().getString(R.string.posts))
                                .whereEqualTo(getString(R.string.uid), CampaignModel.getUID())
                                .addSnapshotListener((value, e) -> {
                                    if (e != null) {
                                        Log.w("Social", "ERROR : ", e);
                                    }
                                    if (value != null) {
                                        for (DocumentChange change : value.getDocumentChanges()) {
                                            switch (change.getType()) {
                                                case ADDED:
                                                    // An addition counts only after the first page is in
                                                    // and the initial snapshot has passed, and not while
                                                    // the snapshot holds this device's own pending
                                                    // writes; it then goes to the front as the newest
                                                    // post.
                                                    if (!firstPage && !firstSnapshot[0] && !value.getMetadata().hasPendingWrites()) {
                                                        Post newData = change.getDocument().toObject(Post.class).withId(change.getDocument().getId());
                                                        posts.add(0, newData);
                                                        postAdapter.notifyItemInserted(0);
                                                        postAdapter.notifyItemRangeChanged(1, posts.size()+1);
                                                        if (postProgress.getVisibility() == View.VISIBLE) {
                                                            postProgress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                    break;
                                                case MODIFIED:
                                                    // Edits are matched by DocumentID; an edit to a post
                                                    // not loaded into the list finds no match and is
                                                    // ignored.
                                                    for (int i = 0; i < posts.size(); i++) {
                                                        if (change.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                                            Post updatePost = change.getDocument().toObject(Post.class).withId(change.getDocument().getId());
                                                            posts.set(i, updatePost);
                                                            postAdapter.notifyItemChanged(i);
                                                            Log.i("Social", "Updated Post: " + posts.get(i).getDescription());
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case REMOVED:
                                                    // Removal also matches by DocumentID, so a post not
                                                    // in the list is left alone.
                                                    for (int j = 0; j < posts.size(); j++) {
                                                        if (change.getDocument().getId().equals(posts.get(j).DocumentID)) {
                                                            Log.i("Social", "Removed Post: " + posts.get(j).getDescription());
                                                            posts.remove(j);
                                                            postAdapter.notifyItemRemoved(j);
                                                            postAdapter.notifyItemRangeChanged(j+1, posts.size());
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Cleared after the first delivery, which reports the
                                        // documents that already exist as additions.
                                        firstSnapshot[0] = false;
                                    }
                                });
    }

    /**
     * Binds all views, builds adapters over the shared posts and channels lists, and starts the
     * three loaders. The loaders use the fields set here, so those fields are assigned first.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_home, container, false);
        postProgress = viewRoot.findViewById(R.id.postProgress);
        channelProgress = viewRoot.findViewById(R.id.channelProgress);
        noAnnouncement = viewRoot.findViewById(R.id.noAnnouncement);
        noChannel = viewRoot.findViewById(R.id.noChannel);
        headerPager = viewRoot.findViewById(R.id.headerPager);
        dotLayout = viewRoot.findViewById(R.id.linear_dot);
        postRecycler = viewRoot.findViewById(R.id.postRecycler);
        channelRecycler = viewRoot.findViewById(R.id.channelRecycler);
        channelAdapter = new ChannelAdapter2(channels, getContext(), -1, false);
        postAdapter = new PostAdapter(getContext(), posts);
        channelLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        postLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Tapping the channel header or the announcement header posts a TabMovePosition with 1 or
        // 3 on the default EventBus.
        viewRoot.findViewById(R.id.channelHeader).setOnClickListener(v -> org.greenrobot.eventbus.EventBus.getDefault().post(new TabMovePosition(1)));
        viewRoot.findViewById(R.id.announcementHeader).setOnClickListener(v -> org.greenrobot.eventbus.EventBus.getDefault().post(new TabMovePosition(3)));
        bannerImage = viewRoot.findViewById(R.id.bannerMain);
        // Without isTARGET, no channel request is made and the no-channel text is shown at once.
        if (CampaignModel.isTARGET()) {
            loadChannels();
        } else {
            channelProgress.setVisibility(View.GONE);
            noChannel.setVisibility(View.VISIBLE);
            noChannel.setText(getResources().getString(R.string.no_channel));
        }
        setupPostList();
        startBannerRotation();
        return viewRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timers belong to this view; a new view starts its own.
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        if (pagerTimer != null) {
            pagerTimer.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops live post updates and detaches postRecycler's adapter. The layout managers are
        // told to recycle their children when detached.
        if (postListener != null) {
            postListener.remove();
        }

        if (postRecycler != null) {
            postRecycler.setAdapter(null);
        }
        if (channelLayoutManager != null) {
            channelLayoutManager.setRecycleChildrenOnDetach(true);
        }
        if (postLayoutManager != null) {
            postLayoutManager.setRecycleChildrenOnDetach(true);
        }
    }

    //Handle the back key while this fragment is shown
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return; // exit as quickly as possible
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Only the release of the back key is consumed; the press and any other key return false
        // so they pass on.
        getView().setOnKeyListener((v, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                //system back button pressed
                if (i == KeyEvent.KEYCODE_BACK && getActivity() != null) {
                    getActivity().onBackPressed();
                    return true;
                }
            }
            return false;
        });
    }

}
