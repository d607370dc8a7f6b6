/*
 * Shows the reactions stored in the Firestore collection named by the itemId extra, newest first
 * by the time field, in pages of five. The list is shared with ReactionAdapter. onCreate loads the
 * first page, and a scroll listener calls loadNextPage when the list reaches its end; both append
 * to the list and move the lastDocument cursor. A snapshot listener on the whole collection adds
 * new reactions at the top and removes deleted ones, but ignores additions until the first page
 * has been handled. onDestroy removes that listener and detaches the adapter.
 */
package com.miviren.live.football.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.miviren.live.football.R;
import com.miviren.live.football.adapters.ReactionAdapter;
import com.miviren.live.football.models.Reaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private ListenerRegistration listenerRegistration;
    private Query currentQuery;
    /**
     * Backing list owned here and shown by ReactionAdapter. Every change is followed by the
     * matching notify call so adapter positions stay in step.
     */
    private final List<Reaction> reactions = new ArrayList<>();
    /**
     * Collection name from the launching intent; onCreate finishes at once when it is missing.
     */
    private String itemId;
    /**
     * Stays true until the first page has been handled, so the live listener does not add
     * reactions that page is about to load.
     */
    private boolean firstPage = true;
    /**
     * The live listener's first snapshot lists the reactions already there, which the pages show,
     * so it is skipped whether it comes before or after the first page.
     */
    private boolean firstSnapshot = true;
    /**
     * True while a further page is on its way, so scroll events reaching the end meanwhile start
     * no second query from the same cursor.
     */
    private boolean loadingNextPage;
    /**
     * Cursor for startAfter: the last document of the latest page. It stays null until the first
     * page returns data, and until then loadNextPage does not query.
     */
    private DocumentSnapshot lastDocument;
    private ReactionAdapter adapter;
    private AppCompatTextView noContentView;

    /**
     * Initiates the loading of the next page of reactions when scrolling.
     */
    private void loadNextPage() {
        if (loadingNextPage)
            return;
        // Without a cursor (first page empty or not yet back), nothing is fetched.
        if (lastDocument != null) {
            loadingNextPage = true;
            // Same order and page size as the first query, continuing after the cursor. Example:
            // after a first page of 5, this returns the 6th to 10th newest.
            currentQuery = firestore
                    .collection(itemId)
                    .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                    .startAfter(lastDocument)
                    .limit(5);

            currentQuery.get().addOnCompleteListener(task -> {
                // Cleared on success and on failure alike, so a later scroll to the end can try
                // again.
                loadingNextPage = false;
                if (task.isSuccessful()) {
                    if (task.getResult() != null && !task.getResult().isEmpty()) {
                        // The cursor moves to this page's last document. An empty page leaves it
                        // unchanged, so reaching the end again repeats the same query.
                        lastDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            Reaction reaction = documentSnapshot.toObject(Reaction.class);
                            if (reaction == null)
                                continue;
                            reaction.withId(documentSnapshot.getId());
                            reactions.add(reaction);
                            adapter.notifyItemInserted(reactions.size() - 1);
                            Log.i("React", "Data fetched from " + (documentSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + documentSnapshot.getData());
                        }
                    }
                } else {
                    // No toast once the activity is destroyed, since the query can finish after
                    // the user has left.
                    if (!isDestroyed())
                        Toast.makeText(UserListActivity.this, "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // canScrollVertically(-1) is true when the list is not at its top. Back then scrolls up
        // first, and only a second press leaves.
        if (recyclerView.canScrollVertically(-1)) {
            // Scrolling up is possible, so scroll to the top
            recyclerView.smoothScrollToPosition(0);
        } else {
            // The user is at the top, proceed with default back button behavior
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_layout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        // Without this extra there is no collection to read, so the activity closes before
        // building views or queries.
        itemId = getIntent().getStringExtra(getString(R.string.itemId));
        if (itemId == null) {
            finish();
            return;
        }

        recyclerView = findViewById(R.id.genericRecycler);
        noContentView = findViewById(R.id.noContent);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recy, int dx, int dy) {
                // canScrollVertically(1) returns false at the bottom. The loadingNextPage flag
                // absorbs the many scroll events that follow.
                if (!recy.canScrollVertically(1) && !isDestroyed()) {
                    loadNextPage();
                }
            }
        });

        adapter = new ReactionAdapter(this, reactions, itemId);
        layoutManager = new LinearLayoutManager(UserListActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(5);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 5);

        // The first page: the five newest documents by the time field.
        currentQuery = firestore.collection(itemId)
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(5);

        currentQuery.get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // An empty result clears firstPage at once, so live additions are shown
                        // even when the collection starts empty.
                        if (task.getResult() != null && !task.getResult().isEmpty()) {
                            // Only the first page resets the list and sets the cursor.
                            if (firstPage) {
                                reactions.clear();
                                lastDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                            }

                            int count = 0;
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                Reaction reaction = documentSnapshot.toObject(Reaction.class);
                                if (reaction == null)
                                    continue;
                                reaction.withId(documentSnapshot.getId());
                                reactions.add(reaction);
                                adapter.notifyItemInserted(reactions.size() - 1);
                                Log.i("React", "Data fetched from " + (documentSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + documentSnapshot.getData());
                                // When count reaches the result size minus one, the first page is
                                // done, and the live listener may start adding reactions.
                                if (count == task.getResult().size() - 1)
                                    firstPage = false;
                                count++;
                            }
                            // Hides the empty-state text once at least one document came back.
                            noContentView.setVisibility(View.GONE);
                        } else
                            firstPage = false;
                    }
                });

        // Listens to the whole collection with no order or limit. The first snapshot is skipped
        // because it lists the existing documents, which the pages already load.
        listenerRegistration = firestore.collection(itemId).addSnapshotListener((snapshot, exception) -> {
            if (exception != null) {
                Log.w("React", "ERROR : ", exception);
            }
            if (snapshot != null && firstSnapshot) {
                firstSnapshot = false;
                return;
            }
            if (snapshot != null) {
                for (DocumentChange dc : snapshot.getDocumentChanges()) {
                    switch (dc.getType()) {
                        case ADDED:
                            // Additions count only after the first page and only from snapshots
                            // without pending local writes. The check is on the whole snapshot, so
                            // all of its additions are skipped when it has such writes.
                            if (!firstPage && !snapshot.getMetadata().hasPendingWrites()) {
                                Reaction reaction = dc.getDocument().toObject(Reaction.class).withId(dc.getDocument().getId());
                                // With no signed-in user, the added reaction is not shown.
                                if (FirebaseAuth.getInstance().getCurrentUser() == null)
                                    continue;
                                // New reactions go to position 0 to keep the newest-first order.
                                reactions.add(0, reaction);
                                adapter.notifyItemInserted(0);
                                adapter.notifyItemRangeChanged(1, reactions.size() + 1);
                                if (noContentView.getVisibility() == View.VISIBLE)
                                    noContentView.setVisibility(View.GONE);
                            }
                            break;
                        case REMOVED:
                            // Linear scan by document id. The inner break stops at the first
                            // match, and the outer break then leaves the switch.
                            for (int i = 0; i < reactions.size(); i++)
                                if (dc.getDocument().getId().equals(reactions.get(i).DocumentID)) {
                                    Log.i("React", "Removed Reaction: " + reactions.get(i).getTime());
                                    reactions.remove(i);
                                    adapter.notifyItemRemoved(i);
                                    adapter.notifyItemRangeChanged(i + 1, reactions.size());
                                    // Shows the empty-state text again when the last reaction is
                                    // removed.
                                    if (reactions.isEmpty())
                                        noContentView.setVisibility(View.VISIBLE);
                                    break;
                                }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops snapshot callbacks into this destroyed activity. The null
        // checks cover the early finish in onCreate when itemId is missing.
        if (listenerRegistration != null)
            listenerRegistration.remove();
        if (recyclerView != null)
            recyclerView.setAdapter(null);
        if (layoutManager != null)
            layoutManager.setRecycleChildrenOnDetach(true);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like back, including the scroll-to-top step; true is returned
        // for every item.
        if (item.getItemId() == android.R.id.home)
            this.onBackPressed();
        return true;
    }


}
