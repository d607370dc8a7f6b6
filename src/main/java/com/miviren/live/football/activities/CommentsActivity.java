/*
 * Shows the comments under one post from Firestore and lets a signed-in user add a text or image
 * comment. onCreate reads the post id from the Intent, fetches a first page of the eight newest
 * comments and opens a live listener on the same collection. The scroll listener then calls
 * loadMoreComments, which appends pages of five after the last document seen. The comments list is
 * shared by the first page, the further pages and the listener: the listener puts new comments at
 * the top and updates or removes ones it finds by id. Sending does not write here; it hands the
 * text, the cropped image Uri and the comment path to UploadTask as a service.
 */
package com.miviren.live.football.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.miviren.live.football.R;
import com.miviren.live.football.adapters.CommentAdapter;
import com.miviren.live.football.models.Post;
import com.miviren.live.football.utils.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class    CommentsActivity extends AppCompatActivity {

    private RecyclerView commentRecycler;
    /**
     * Newest first: pages append in descending time order, while live additions go to index 0. The
     * list is handed to the adapter at creation, and each change here is followed by a matching
     * notify call.
     */
    private final List<Post> comments = new ArrayList<>();
    private RelativeLayout postImageWrapper;
    private AppCompatEditText commentEditText;
    private AppCompatTextView noContentView;
    /**
     * Uri of the cropped image for the next comment, or null when there is none; it is set in
     * onActivityResult and cleared by the remove button.
     */
    private Uri attachmentUri;
    /**
     * Built from the posts string, the post id and the comments string, joined by slashes, and
     * passed to UploadTask as the target path.
     */
    private String postPath;
    private String postId;
    private CircleImageView removeImageButton;
    private AppCompatImageButton cameraButton;
    private AppCompatImageView postImageView;
    private LinearLayoutManager layoutManager;
    /**
     * Replaced by loadMoreComments with each page query.
     */
    private Query query;
    /**
     * Paging cursor: the last document of the latest page. It stays null until the first page
     * returns documents, and while it is null loadMoreComments does nothing.
     */
    private DocumentSnapshot lastVisibleDocument;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Cleared once the first page query succeeds, either empty or after its last counted document
     * is added. Until then the listener drops ADDED changes so they are not mixed into that page.
     */
    private boolean isFirstLoad = true;
    /**
     * The live listener's first snapshot lists the comments already there, which the pages show,
     * so it is skipped whether it comes before or after the first page.
     */
    private boolean isFirstSnapshot = true;
    /**
     * True while a further page is on its way, so scroll events reaching the bottom meanwhile
     * start no second query from the same cursor.
     */
    private boolean isLoadingMore;
    /**
     * Held so onDestroy can detach the live listener.
     */
    private ListenerRegistration commentsListener;
    private CommentAdapter adapter;

    @Override
    public void onBackPressed() {
        // A back press first scrolls the list to the top when it is not already there. Only a
        // press made at the top leaves the screen.
        if(commentRecycler.canScrollVertically(-1)) {
            commentRecycler.smoothScrollToPosition(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // Load the information passed on from previous Activity
        postId = getIntent().getStringExtra(getString(R.string.itemId));
        // Both the post id and the name extra are required, and so is an action bar. Without them
        // the activity finishes before any view or query is set up, so nothing later runs with a
        // null postId.
        if(postId != null && getIntent().getStringExtra(getString(R.string.sample_name)) != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra(getString(R.string.sample_name)) + "'s post");
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            }
        } else {
            finish();
            return;
        }

        // Fully load the Comment path
        postPath = getString(R.string.posts) + "/" + postId + "/" + getString(R.string.comments);

        // Get references to views
        AppCompatImageButton sendButton = findViewById(R.id.sendBtn);
        cameraButton = findViewById(R.id.cameraBtn);
        commentEditText = findViewById(R.id.commentEditTxt);
        postImageView = findViewById(R.id.postImage);
        removeImageButton = findViewById(R.id.removeImage);
        commentRecycler = findViewById(R.id.commentRecycler);
        postImageWrapper = findViewById(R.id.postImageWrapper);
        noContentView = findViewById(R.id.noContent);

        // Setup the RecyclerView
        commentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the list is at its bottom. onScrolled can
                // fire many times there, and isLoadingMore absorbs the repeats. The isDestroyed
                // check keeps a late scroll event from starting a query after teardown.
                if (!recyclerView.canScrollVertically(1) && !CommentsActivity.this.isDestroyed()) loadMoreComments();
            }
        });

        adapter = new CommentAdapter(this, comments, postId);
        layoutManager = new LinearLayoutManager(this);
        commentRecycler.setLayoutManager(layoutManager);
        commentRecycler.setAdapter(adapter);
        commentRecycler.setHasFixedSize(true);

        // Limiting the cache size will save some memory
        commentRecycler.setItemViewCacheSize(5);
        // Caps recycled views of view type 1 at five, alongside the five cached off-screen views
        // above.
        commentRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        cameraButton.setOnClickListener(v -> {
            // Before API 23 storage access is granted at install, so the cropper starts at once.
            // From API 23 on, it is requested at runtime with request code 1, which
            // onRequestPermissionsResult matches.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else startImageCrop();
            } else startImageCrop();
        });

        // Clearing attachmentUri, not just hiding the preview, keeps the image out of the next
        // send, since the send handler reads that field.
        removeImageButton.setOnClickListener(v -> {
            postImageWrapper.setVisibility(View.GONE);
            postImageView.setImageURI(null);
            attachmentUri = null;
        });

        // Send the comment to the post
        sendButton.setOnClickListener(view -> {
            // A send goes ahead with non-blank text, an attached image, or both. An image-only
            // comment is sent with the raw, possibly blank, text as its description.
            if (commentEditText.getText() == null) return;
            if(!commentEditText.getText().toString().trim().isEmpty() || attachmentUri != null) {
                // Requires a signed-in user with a non-empty email; anyone else gets a toast and
                // nothing is sent.
                if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                        FirebaseAuth.getInstance().getCurrentUser().getEmail() != null && !Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser().getEmail()).isEmpty()) {
                    // From API 26 a plain background service start is restricted, so
                    // startForegroundService is used there. Both branches send the same extras:
                    // is_update false marks a new comment, and the Date is the posting time.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(this, UploadTask.class)
                                .putExtra("is_update", false)
                                .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .putExtra("path", postPath)
                                .putExtra("attachment", attachmentUri)
                                .putExtra("time_posted", new Date())
                                .putExtra("description", commentEditText.getText().toString()));
                    } else {
                        startService(new Intent(this, UploadTask.class)
                                .putExtra("is_update", false)
                                .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .putExtra("path", postPath)
                                .putExtra("attachment", attachmentUri)
                                .putExtra("time_posted", new Date())
                                .putExtra("description", commentEditText.getText().toString()));
                    }
                    // The form resets right after the service starts, without waiting for the
                    // upload. performClick reuses the remove handler to drop the image and hide
                    // its preview.
                    commentEditText.setText(null);
                    removeImageButton.performClick();
                } else Toast.makeText(CommentsActivity.this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            }
        });

        // Fetch the first 8 comments of the post
        query = firestore.collection(getResources().getString(R.string.posts)).document(postId)
                .collection(getResources().getString(R.string.comments))
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(8);

        // On success with no documents, only isFirstLoad is cleared. lastVisibleDocument stays
        // null, so paging never starts and the empty view keeps its layout state. A failed query
        // leaves isFirstLoad true.
        query.get().addOnCompleteListener(task -> {
            if(task.isSuccessful()) {
                if (task.getResult() == null || task.getResult().isEmpty()) {
                    isFirstLoad = false;
                    return;
                }
                if(isFirstLoad) {
                    comments.clear();
                    // The last of up to eight documents becomes the cursor. For example, with
                    // eight newest comments loaded, the next page starts after the eighth.
                    lastVisibleDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                }
                int x = 0;
                for(DocumentSnapshot documentSnapshot : task.getResult()) {
                    Post post = documentSnapshot.toObject(Post.class);
                    // A document that maps to null is skipped and is not counted in x.
                    if(post == null) continue;
                    post.withId(documentSnapshot.getId());
                    comments.add(post);
                    adapter.notifyItemInserted(comments.size() - 1);
                    Log.i("Comments", "Data fetched from " + (documentSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + documentSnapshot.getData());
                    x++;
                    // x counts the added posts. When it reaches the result size, for example 8 of
                    // 8, the first load ends and the listener may insert new comments.
                    if(x == task.getResult().size()) isFirstLoad = false;
                }
                if(noContentView.getVisibility() == View.VISIBLE) noContentView.setVisibility(View.GONE);
            }
        });

        // Listen for real time updates on the comments
        commentsListener = firestore.collection(getResources().getString(R.string.posts)).document(postId).collection(getResources().getString(R.string.comments)).addSnapshotListener((snapshot, e) -> {
            // An error is only logged; Firestore then delivers a null snapshot, so nothing below
            // runs.
            if (e != null) Log.w("Comments", "ERROR : ", e);
            if (snapshot != null && isFirstSnapshot) {
                isFirstSnapshot = false;
                return;
            }
            if (snapshot != null) {
                for (DocumentChange dc : snapshot.getDocumentChanges()) {
                    switch (dc.getType()) {
                        case ADDED:
                            // Inserts at the top only after the first page has loaded. It also
                            // skips snapshots that carry pending local writes, so only
                            // server-confirmed additions are shown.
                            if (!isFirstLoad && !snapshot.getMetadata().hasPendingWrites()) {
                                Post post = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                comments.add(0, post);
                                adapter.notifyItemInserted(0);
                                // Rebinds every row from position 0, since all rows after the new
                                // top one have shifted down by one.
                                adapter.notifyItemRangeChanged(0, comments.size());
                                if(noContentView.getVisibility() == View.VISIBLE) noContentView.setVisibility(View.GONE);
                            }
                            break;
                        case MODIFIED:
                            // Linear search by DocumentID that stops at the first match. A change
                            // to a comment no page has loaded yet is ignored.
                            for(int x = 0; x < comments.size(); x++) {
                                if(dc.getDocument().getId().equals(comments.get(x).DocumentID)) {
                                    Post post = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                    comments.set(x, post);
                                    adapter.notifyItemChanged(x);
                                    Log.i("Comments", "Updated Post: " + comments.get(x).getDescription());
                                    break;
                                }
                            }
                            break;
                        case REMOVED:
                            for (int x = 0; x < comments.size(); x++) {
                                if (dc.getDocument().getId().equals(comments.get(x).DocumentID)) {
                                    Log.i("Comments", "Removed Post: " + comments.get(x).getDescription());
                                    // The item is removed before notifying, so the adapter sees
                                    // the new size. The range change rebinds rows from x on, whose
                                    // positions dropped by one. Removing the last comment shows
                                    // the empty view again.
                                    comments.remove(x);
                                    adapter.notifyItemRemoved(x);
                                    adapter.notifyItemRangeChanged(x, comments.size());
                                    if (comments.isEmpty()) noContentView.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Opens the cropper with guidelines and a fixed 4:3 aspect ratio. Its result arrives in
     * onActivityResult under the cropper's request code.
     */
    private void startImageCrop() {
        CropImage.ActivityBuilder activityBuilder = CropImage.activity();
        activityBuilder.setActivityTitle("Crop it!");
        activityBuilder.setActivityMenuIconColor(getResources().getColor(android.R.color.white));
        activityBuilder.setGuidelines(CropImageView.Guidelines.ON);
        activityBuilder.setAspectRatio(4, 3);
        activityBuilder.start(this);
    }

    /**
     * Fetches the next five comments after the cursor, in the same descending time order, and
     * appends them. It does nothing while a page is loading or before the first page has set a
     * cursor.
     */
    private void loadMoreComments() {
        if (isLoadingMore) return;
        if(lastVisibleDocument != null) {
            isLoadingMore = true;
            query = firestore.collection(getResources().getString(R.string.posts)).document(postId)
                    .collection(getResources().getString(R.string.comments))
                    .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                    .startAfter(lastVisibleDocument).limit(5);

            query.get().addOnCompleteListener(task -> {
                // Cleared on success and failure alike, so a failed page can be retried by
                // scrolling to the bottom again.
                isLoadingMore = false;
                if(task.isSuccessful()) {
                    // An empty page leaves the cursor unchanged, so a later bottom scroll asks
                    // again from the same place.
                    if (task.getResult() == null || task.getResult().isEmpty()) return;
                    // The cursor advances page by page: after a first page of 8, pages of 5 bring
                    // the list to 13, then 18.
                    lastVisibleDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                    for(DocumentSnapshot documentSnapshot : task.getResult()) {
                        Post post = documentSnapshot.toObject(Post.class);
                        if(post == null) continue;
                        post.withId(documentSnapshot.getId());
                        comments.add(post);
                        adapter.notifyItemInserted(comments.size() - 1);
                        Log.i("Comments", "Data fetched from " + (documentSnapshot.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + documentSnapshot.getData());
                    }
                } else {
                    // No toast is shown once the activity is destroyed.
                    if (isDestroyed()) return;
                    Toast.makeText(CommentsActivity.this, "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows a long snackbar whose Settings action opens this app's details screen.
     * FLAG_ACTIVITY_NEW_TASK is set because the start goes through the passed context.
     */
    private void showPermissionDeniedSnackbar(final Context context, View v) {
        Snackbar snackbar = Snackbar.make(v, "Permission denied.", Snackbar.LENGTH_LONG);
        snackbar.setAction("Settings", v1 -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", "com.miviren.live.football", null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        snackbar.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the cropper's request code is handled. OK makes the cropped Uri the attachment and
        // shows the preview; an error shows its message; a cancel changes nothing.
        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                attachmentUri = result.getUri();
                postImageView.setImageURI(attachmentUri);
                postImageWrapper.setVisibility(View.VISIBLE);
            } else if (resultCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Snackbar.make(cameraButton, "Error: " + result.getError().getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the storage request made by the camera button. An empty grantResults, from an
        // interrupted request, counts as denied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(CommentsActivity.this, "Permission granted.", Toast.LENGTH_LONG).show();
                startImageCrop();
            } else showPermissionDeniedSnackbar(CommentsActivity.this, cameraButton);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is detached so its callbacks stop touching views. Clearing the adapter and
        // recycling children on detach releases the views the RecyclerView holds.
        if(commentsListener != null) commentsListener.remove();
        if(commentRecycler != null) commentRecycler.setAdapter(null);
        if(layoutManager != null) layoutManager.setRecycleChildrenOnDetach(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it also scrolls to the top first. True is
        // returned for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

}
