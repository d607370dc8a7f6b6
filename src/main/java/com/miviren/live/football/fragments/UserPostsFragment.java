/*
 * Shows one user's posts in a full-screen dialog, newest first, five at a time, chosen by equality
 * between the uid field and the id passed in the arguments. onCreateView reads that id, fetches
 * the first page and sets lastSnapshot, the cursor loadMore passes to startAfter when the list is
 * scrolled to its bottom. A snapshot listener filtered to the same user prepends new posts and
 * updates or drops changed ones in the shared posts list. initialLoad, loadingMore and
 * firstSnapshotSeen order those paths; onDetach ends the listener, and onStart sizes the dialog
 * window.
 */
package com.miviren.live.football.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.miviren.live.football.R;
import com.miviren.live.football.adapters.PostFeedAdapter;
import com.miviren.live.football.models.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserPostsFragment extends DialogFragment {

    //Firebase stuff
    private String userId;
    /**
     * Last document of the latest page fetched; null until the first page comes back non-empty,
     * and loadMore does nothing while it is null.
     */
    private DocumentSnapshot lastSnapshot;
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
     * Backing list shared with the adapter; the first fetch, loadMore and the listener all change
     * it in place and then notify the adapter.
     */
    private final List<Post> posts = new ArrayList<>();

    //UI stuff
    private RecyclerView recyclerView;
    private AppCompatTextView emptyView;
    /**
     * True until the first page has been added in full or has come back empty; the listener
     * ignores ADDED changes until then.
     */
    private boolean initialLoad = true;
    /** True while a further page is being fetched, so scroll callbacks meanwhile start no second one. */
    private boolean loadingMore;
    /** Set once the listener's first snapshot, which lists every existing post as ADDED, has passed. */
    private boolean firstSnapshotSeen;

    public UserPostsFragment() {
        // Required empty public constructor
    }

    /**
     * Appends the next five of this user's posts after lastSnapshot. It returns without querying
     * while a fetch is still running, before a cursor exists, or when the fragment has no context.
     */
    private void loadMore() {
        if (loadingMore || lastSnapshot == null || getContext() == null) {
            return;
        }
        loadingMore = true;
        // Equality on uid combined with descending order on time; Firestore needs a composite
        // index for such a query.
        query = firestore.collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), userId)
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .startAfter(lastSnapshot)
                .limit(5L);

        query.get().addOnCompleteListener(task -> {
            // Reset before the result is examined, so a failure or an empty page lets the next
            // scroll try again.
            loadingMore = false;

            if (task.isSuccessful()) {
                // An empty page keeps the old cursor, so the same query runs again on the next
                // scroll to the bottom.
                if (task.getResult() == null || task.getResult().isEmpty()) {
                    return;
                }
                // Advances the cursor to the last document of this page, index 4 when five come
                // back.
                lastSnapshot = task.getResult().getDocuments().get(task.getResult().size() - 1);
                for (DocumentSnapshot document : task.getResult()) {

                    Post post = document.toObject(Post.class);
                    if (post == null) {
                        continue;
                    }
                    post.withId(document.getId());
                    posts.add(post);
                    // Positions are list index plus one. With four posts loaded, position 4 is
                    // reported.
                    adapter.notifyItemInserted(posts.size());
                    Log.i("Profile", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());
                }
            } else {
                // No toast once the fragment has lost its context.
                if (isDetached() || getContext() == null)
                    return;
                Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_post_list_layout, container, false);

        // Without arguments there is no user to filter on: the dialog dismisses itself, the
        // inflated view is dropped, and none of the setup below runs.
        if (getArguments() == null) {
            dismiss();
            return null;
        }

        // The uid string resource is both the argument key read here and the document field
        // filtered on below.
        userId = getArguments().getString(getString(R.string.uid));

        recyclerView = view.findViewById(R.id.genericRecycler);
        emptyView = view.findViewById(R.id.noContent);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // No room left to scroll down is treated as the bottom; loadingMore keeps repeated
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

        // Same adapter class as the main feed, here created with both flags true and the profile's
        // user id.
        adapter = new PostFeedAdapter(getContext(), posts, true, true, userId);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(5);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 5);
        //Fetch recent posts
        query = firestore.collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), userId)
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(5L);

        // First page of this user's posts. An empty result only clears initialLoad, leaving
        // lastSnapshot null so loadMore never queries, and emptyView keeps its state.
        query.get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                if (task.getResult() == null || task.getResult().isEmpty()) {
                    initialLoad = false;
                    return;
                }
                // The first pass empties the list and records the page's last document as the
                // cursor for loadMore.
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
                    Log.i("Profile", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());
                    // count equals size - 1 on the last document, 2 in a page of 3, and only then
                    // is initialLoad cleared so the listener may prepend.
                    if (count++ == task.getResult().size() - 1) {
                        //Last document in initial fetch set
                        initialLoad = false;
                    }
                }
                // Hides the empty placeholder once the user has at least one post.
                emptyView.setVisibility(View.GONE);

            } else if (!isDetached() && getContext() != null) {
                Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Filtered on uid but neither ordered nor limited, so its first snapshot reports every one
        // of this user's posts as ADDED.
        listenerRegistration = firestore.collection(getResources().getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), userId)
                .addSnapshotListener((querySnapshot, e) -> {
                    // The error is only logged; the rest runs only when a snapshot is present.
                    if (e != null) {
                        Log.w("Profile", "ERROR : ", e);
                    }

                    if (querySnapshot != null) {


                        for (com.google.firebase.firestore.DocumentChange dc : querySnapshot.getDocumentChanges()) {
                            switch (dc.getType()) {
                                case ADDED:
                                    // Prepends only after the first snapshot, after the first
                                    // page, and when the snapshot has no pending local writes.
                                    if (firstSnapshotSeen && !initialLoad && !querySnapshot.getMetadata().hasPendingWrites()) {
                                        Post newPost = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                        posts.add(0, newPost);
                                        // The new post sits at index 0, which the adapter knows as
                                        // position 1.
                                        adapter.notifyItemInserted(1);
                                        adapter.notifyItemRangeChanged(1, posts.size() + 1);
                                        if (emptyView.getVisibility() == View.VISIBLE) {
                                            emptyView.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                case MODIFIED:
                                    // Searches loaded posts by document id; edits to posts not yet
                                    // paged in are ignored.
                                    for (int i = 0; i < posts.size(); i++) {
                                        if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                            Post modifiedPost = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                            posts.set(i, modifiedPost);
                                            // Index i is position i + 1 in the adapter, so index 3
                                            // refreshes position 4.
                                            adapter.notifyItemChanged(i + 1);
                                            Log.i("Profile", "Updated Post: " + posts.get(i).getDescription());
                                            break;
                                        }
                                    }
                                    break;
                                case REMOVED:
                                    // Drops the deleted post if it is loaded and shifts the
                                    // positions after it.
                                    for (int i = 0; i < posts.size(); i++) {
                                        if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {
                                            Log.i("Profile", "Removed Post: " + posts.get(i).getDescription());

                                            posts.remove(i);
                                            adapter.notifyItemRemoved(i + 1);
                                            adapter.notifyItemRangeChanged(i + 1, posts.size());
                                            break;
                                        }
                                    }
                                    break;
                            }
                        }
                        // Set after the loop, so the first snapshot's ADDED entries never reach
                        // the list.
                        firstSnapshotSeen = true;

                    }

                });

        return view;
    }

    @Override
    public void onDetach() {
        // Ends the listener so no snapshot changes posts or the adapter after detach.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (layoutManager != null) {
            // The layout manager hands its children to the recycled pool when the RecyclerView
            // leaves its window.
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
        // Focus is needed for the view to receive the back key handled below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Back scrolls a scrolled list to the top first; only at the top does it close the dialog.
        // Only the release of back is handled and consumed.
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                if (recyclerView.canScrollVertically(-1)) {
                    recyclerView.smoothScrollToPosition(0);
                } else {
                    dismiss();
                }
                return true;
            }
            return false;
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog; the window settings are
        // then skipped.
        if(getDialog() == null){
            return;
        }
        // Touches outside the window do not dismiss it; only the back handling in onResume does.
        getDialog().setCanceledOnTouchOutside(false);
        // Stretches the dialog window to fill the screen in both directions.
        Objects.requireNonNull(getDialog().getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Fills the window background with the light_dark colour resource.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_dark)));
    }
}
