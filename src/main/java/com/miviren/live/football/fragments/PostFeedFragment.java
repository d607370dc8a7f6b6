/*
 * Shows a feed of posts from a Firestore collection, newest first by the time field, five at a
 * time. onCreateView runs a one-time fetch of the first page, which fills the shared posts list
 * and sets lastSnapshot. lastSnapshot is the cursor that loadMore passes to startAfter each time
 * the list is scrolled to its bottom. A snapshot listener on the whole collection keeps the same
 * list current: it prepends newly added posts once the first page is in, and replaces or drops
 * posts that change or are deleted. The flags initialLoad, loadingMore and firstSnapshotSeen order
 * these three paths, and onDetach stops the listener.
 */
package com.miviren.live.football.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.miviren.live.football.R;
import com.miviren.live.football.adapters.PostFeedAdapter;
import com.miviren.live.football.models.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PostFeedFragment extends Fragment {

    //Firebase stuff
    private DocumentSnapshot lastSnapshot;
    /**
     * Holds whichever page query was built last; each fetch reads it straight after assigning it.
     */
    private Query query;
    /**
     * Kept so onDetach can stop the snapshot listener.
     */
    private ListenerRegistration listenerRegistration;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    //Recycler stuff
    private PostFeedAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Backing list handed to the adapter; all three data paths change it in place and then notify
     * the adapter, so the field is never reassigned.
     */
    private final List<Post> posts = new ArrayList<>();

    //UI stuff
    private RecyclerView recyclerView;
    private AppCompatTextView emptyView;
    /**
     * True until the first page has been fully added or has come back empty; until then the
     * listener ignores ADDED changes.
     */
    private boolean initialLoad = true;
    /** True while a further page is being fetched, so scroll callbacks meanwhile start no second one. */
    private boolean loadingMore;
    /** Set once the listener's first snapshot, which lists every existing post as ADDED, has passed. */
    private boolean firstSnapshotSeen;

    public PostFeedFragment() {
        // Required empty public constructor
    }

    /**
     * Fetches the next five posts after lastSnapshot and appends them at the bottom. It returns
     * without querying while a fetch is running, before the first page has set a cursor, or when
     * the fragment has no context.
     */
    private void loadMore() {
        if (loadingMore || lastSnapshot == null || getContext() == null) {
            return;
        }
        loadingMore = true;
        query = firestore.collection(getResources().getString(R.string.posts))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .startAfter(lastSnapshot)
                .limit(5L);

        query.get().addOnCompleteListener(task -> {
            // Cleared before the result is checked, so a failed or empty fetch does not block the
            // next scroll from trying again.
            loadingMore = false;

            if (task.isSuccessful()) {
                // An empty page leaves lastSnapshot unchanged, so reaching the bottom again
                // repeats the same query.
                if (task.getResult() == null || task.getResult().isEmpty()) {
                    return;
                }
                // Moves the cursor to this page's last document; with five results that is the one
                // at index 4.
                lastSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
                for (DocumentSnapshot document : task.getResult()) {

                    Post post = document.toObject(Post.class);
                    // A document that maps to null is skipped and never reaches the list or the
                    // adapter.
                    if (post == null) {
                        continue;
                    }
                    post.withId(document.getId());
                    posts.add(post);
                    // Adapter positions run one past list indexes. After the third post is added,
                    // posts.size() is 3 and position 3 is reported.
                    adapter.notifyItemInserted(posts.size());
                    Log.i("Social", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());
                }

            } else {
                // The failure toast is shown only while the fragment still has a context to show
                // it in.
                if (isDetached() || getContext() == null)
                    return;
                Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate view
        View view = inflater.inflate(R.layout.generic_list_layout, container, false);

        //Init UI values
        recyclerView = view.findViewById(R.id.genericRecycler);
        emptyView = view.findViewById(R.id.noContent);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once nothing is left below, which is taken as
                // the bottom of the feed; the loadingMore guard in loadMore keeps repeated
                // callbacks there to one fetch at a time.
                if (!recyclerView.canScrollVertically(1)) {
                    //Reached bottom of feed
                    if (isDetached() || getContext() == null) {
                        return;
                    }
                    loadMore();
                }
            }
        });

        // Null when no user is signed in; the adapter receives it either way.
        String userId = FirebaseAuth.getInstance().getCurrentUser() == null ? null : FirebaseAuth.getInstance().getCurrentUser().getUid();
        adapter = new PostFeedAdapter(getContext(), posts, false, false, userId);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(5);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 5);
        //Fetch recent posts
        query = firestore.collection(getResources().getString(R.string.posts))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(5L);

        // First page: the five newest posts. An empty result only clears initialLoad, leaving
        // emptyView as it was and lastSnapshot null, so loadMore stays inactive.
        query.get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                if (task.getResult() == null || task.getResult().isEmpty()) {
                    initialLoad = false;
                    return;
                }
                // On this first pass the list is emptied and the cursor set to the page's last
                // document, the point loadMore continues after.
                if (initialLoad) {
                    //Initial Load
                    posts.clear();
                    lastSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
                }

                int count = 0;
                for (DocumentSnapshot document : task.getResult()) {

                    Post post = document.toObject(Post.class);
                    if (post == null) {
                        continue;
                    }
                    post.withId(document.getId());
                    posts.add(post);
                    adapter.notifyItemInserted(posts.size());
                    Log.i("Social", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());
                    // count equals size - 1 on the last document, for example 4 in a page of 5,
                    // and only then is initialLoad cleared, which lets the listener start
                    // prepending.
                    if (count++ == task.getResult().size() - 1) {
                        //Last document in initial fetch set
                        initialLoad = false;
                    }
                }
                // Hides the empty placeholder once the first page comes back non-empty.
                emptyView.setVisibility(View.GONE);

            } else if (!isDetached() && getContext() != null) {
                Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
            }
        });


        // Listens to the whole collection, without order or limit, so its first snapshot reports
        // every stored post as ADDED.
        listenerRegistration = firestore.collection(getResources().getString(R.string.posts)).addSnapshotListener((querySnapshot, e) -> {
            // The error is only logged; when no snapshot comes with it, nothing below runs.
            if (e != null) {
                Log.w("Social", "ERROR : ", e);
            }

            if (querySnapshot != null) {


                for (DocumentChange dc : querySnapshot.getDocumentChanges()) {
                    switch (dc.getType()) {
                        case ADDED:
                            // A new post is prepended only after the first snapshot has passed and
                            // the first page is in, and not while the snapshot carries local
                            // writes still pending.
                            if (firstSnapshotSeen && !initialLoad && !querySnapshot.getMetadata().hasPendingWrites()) {
                                Post newPost = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                // Index 0 of the list, which is adapter position 1.
                                posts.add(0, newPost);
                                adapter.notifyItemInserted(1);
                                adapter.notifyItemRangeChanged(1, posts.size() + 1);
                                if (emptyView.getVisibility() == View.VISIBLE) {
                                    emptyView.setVisibility(View.GONE);
                                }
                            }
                            break;
                        case MODIFIED:
                            // Linear search by document id; a change to a post that has not been
                            // loaded yet is ignored.
                            for (int i = 0; i < posts.size(); i++) {
                                if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                    Post modifiedPost = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                    posts.set(i, modifiedPost);
                                    // List index i is adapter position i + 1, so the post at index
                                    // 0 refreshes position 1.
                                    adapter.notifyItemChanged(i + 1);
                                    Log.i("Social", "Updated Post: " + posts.get(i).getDescription());
                                    break;
                                }
                            }
                            break;
                        case REMOVED:
                            // Removes the matching post if it is loaded; a deletion of any other
                            // post is ignored.
                            for (int i = 0; i < posts.size(); i++) {
                                if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                    Log.i("Social", "Removed Post: " + posts.get(i).getDescription());

                                    posts.remove(i);
                                    adapter.notifyItemRemoved(i + 1);
                                    adapter.notifyItemRangeChanged(i + 1, posts.size());
                                    break;
                                }
                            }
                            break;
                    }
                }
                // Set only after the loop, so every ADDED entry in the first snapshot is skipped.
                firstSnapshotSeen = true;

            }


        });


        return view;
    }

    @Override
    public void onDetach() {
        // Stops the listener so no later snapshot changes posts or the adapter after detach.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (layoutManager != null) {
            // Has the layout manager hand its child views to the recycled pool when the
            // RecyclerView is detached from its window.
            layoutManager.setRecycleChildrenOnDetach(true);
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // The view has to hold focus to receive the key events handled below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Back first returns a scrolled list to the top; only when it is already at the top does
        // back go on to the activity. The key-down returns false, and the release is acted on and
        // consumed.
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                if (recyclerView.canScrollVertically(-1)) {
                    recyclerView.smoothScrollToPosition(0);
                } else {
                    Objects.requireNonNull(getActivity()).onBackPressed();
                }
                return true;
            }
            return false;
        });

    }
}
