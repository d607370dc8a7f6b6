/*
 * Shows one post full screen, using the post fields passed in the launching Intent. Glide loads
 * the author avatar and the post image, with a thumbnail request for the image. Three Firestore
 * snapshot listeners keep the like count, the comment count and the signed-in user's like state
 * live, and onDestroy removes them. Tapping the like frame adds or deletes a like document keyed
 * by the user's uid; tapping the comment frame opens CommentsActivity. The more button opens a
 * context menu: edit and delete for the post's author, and image download for anyone once
 * write-storage permission is granted.
 */
package com.miviren.live.football.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.miviren.live.football.R;
import com.miviren.live.football.utils.DownloadTask;
import com.miviren.live.football.utils.GlideHelper;
import com.miviren.live.football.utils.NumberFormatter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both menu listener interfaces, so the activity builds the more-button context menu
 * itself and handles each item click in onMenuItemClick.
 */
public class FullPostViewActivity extends AppCompatActivity implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

    /**
     * Single Firestore handle shared by the snapshot listeners, the like toggling and post
     * deletion.
     */
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Turns raw document counts into the compact text shown in both counters.
     */
    private final NumberFormatter mNumberFormatter = new NumberFormatter();
    /**
     * Wrappers around the counters; each count update calls showNext so the change is animated.
     */
    private TextSwitcher likesCounterSwitcher, commentCounterSwitcher;
    private AppCompatImageView likesIcon, commentIcon, likeButton;
    private AppCompatTextView likeText, likeCounter, commentCounter;
    private LinearLayoutCompat summaryLayout;
    /**
     * Kept from onCreate for the later handlers: postPath feeds every Firestore call, userId is
     * the post author's uid, and uri is the image passed on to edit and download.
     */
    private String uri, postId, postPath, description, userId;

    /**
     * Snapshot listener handles; each may be null, as likeListener is when nobody is signed in,
     * and onDestroy checks for that.
     */
    private ListenerRegistration likesListener,  commentsListener, likeListener;

    /**
     * Overlay toggled by tapping the photo; it also anchors the context menu and the permission
     * snackbar.
     */
    private RelativeLayout immersiveView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_post_view);

        // Post Data
        postId = getIntent().getStringExtra(getString(R.string.itemId));
        String username = getIntent().getStringExtra(getString(R.string.sample_name));
        String time = getIntent().getStringExtra(getString(R.string.time));
        description = getIntent().getStringExtra(getString(R.string.description));
        String userImage = getIntent().getStringExtra(getString(R.string.userImage));
        uri = getIntent().getStringExtra(getString(R.string.image));
        String thumbnail = getIntent().getStringExtra(getString(R.string.thumbnail));
        // Author uid; onCreateContextMenu compares it with the signed-in uid to decide whether to
        // offer edit and delete.
        userId = getIntent().getStringExtra(getString(R.string.uid));

        // Without an id no document path can be built, so the activity closes; the return stops
        // the rest of onCreate from running on a finishing activity.
        if(postId == null)
        {
            finish();
            return;
        }



        // The posts resource string and the id joined with a slash, giving the document path that
        // the listeners and like writes use.
        postPath = getResources().getString(R.string.posts) + "/" + postId;

        immersiveView = findViewById(R.id.immersiveView);

        AppCompatImageButton btnMore = findViewById(R.id.btnMore);
        // Registering the listener lets this button raise the context menu that
        // onCreateContextMenu fills.
        btnMore.setOnCreateContextMenuListener(this);


        likeButton = findViewById(R.id.btnLike);

        likesIcon = findViewById(R.id.likesSmall);
        commentIcon = findViewById(R.id.commentSmall);
        AppCompatTextView userName = findViewById(R.id.userName);
        AppCompatTextView timePosted = findViewById(R.id.timePosted);

        likeText = findViewById(R.id.likeTxt);
        FrameLayout likeFrame = findViewById(R.id.likeFrame);
        likeCounter = findViewById(R.id.likeCounter);
        FrameLayout commentFrame = findViewById(R.id.commentFrame);
        AppCompatTextView descriptionTxt = findViewById(R.id.descriptionTxt);
        commentCounter = findViewById(R.id.commentCounter);
        summaryLayout = findViewById(R.id.summaryLinear);
        likesCounterSwitcher = findViewById(R.id.tsLikesCounter);
        commentCounterSwitcher = findViewById(R.id.tsCommentCounter);
        CircleImageView profileImage = findViewById(R.id.ivUserProfile);
        PhotoView photoView = findViewById(R.id.fullImage);

        userName.setText(username);
        timePosted.setText(time);
        userName.setBackground(null);
        timePosted.setBackground(null);

        descriptionTxt.setText(this.description);
        // Linkify scans the text already set, so it must follow setText; ALL makes web links,
        // email addresses and phone numbers tappable.
        Linkify.addLinks(descriptionTxt, Linkify.ALL);

        photoView.setOnClickListener(view -> toggleImmersiveView());

        // A null avatar URL skips Glide and shows the default user icon directly.
        if (userImage != null) {
            // Both listener callbacks return false, so Glide still applies its normal handling and
            // sets the result or placeholder into the target.
            GlideHelper.getGlideRequestManager(this)
                    .load(userImage)
                    .placeholder(R.drawable.ic_user)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            return false;
                        }
                    })
                    .into(profileImage);
        } else {
            profileImage.setImageResource(R.drawable.ic_user);
        }

        // Loads the image when either URL is present; the thumbnail request is shown while the
        // full image at uri is still loading.
        if (uri != null || thumbnail != null) {

            GlideHelper.getGlideRequestManager(this)
                    .load(uri).thumbnail(
                    GlideHelper.getGlideRequestManager(this).load(thumbnail)
            )
                    .placeholder(R.drawable.ic_full_image).diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {


                            return false;
                        }
                    })
                    .into(photoView);
        }


        // Each snapshot holds the whole comments subcollection, so its size is the full count;
        // three comment documents give updateCommentCount(3). On error the last shown count stays.
        commentsListener = firestore.document(postPath).collection(getResources().getString(R.string.comments)).addSnapshotListener((value, error) -> {
            if (error != null)
                return;
            if(value != null) {
                try {
                    updateCommentCount(value.size());
                }catch (Exception err){

                }
            }
        });

        // Same pattern for the likes subcollection, which holds one document per liking user.
        likesListener = firestore.document(postPath).collection(getResources().getString(R.string.likes)).addSnapshotListener((value, error) -> {
            if (error != null)
                return;

                if(value != null) {
                   try {
                       updateLikeCount(value.size());
                   }catch (Exception err){

                   }
                }

        });


        // Registered only when signed in, because the watched document is keyed by the user's uid.
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            likeListener = firestore.document(postPath).collection(getResources().getString(R.string.likes)).document(FirebaseAuth.getInstance().getCurrentUser().getUid()).addSnapshotListener((value, error) -> {
                        if (error != null)
                            return;


                            // Whether the user's like document exists picks a solid accent heart
                            // or a stroked white heart; this also reflects writes made by
                            // toggleLike.
                            if (value != null && value.exists()) {
                                likeButton.setImageResource(R.drawable.ic_favorite_solid);
                                likeButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                                likeText.setTextColor(getResources().getColor(R.color.colorAccent));

                        } else {
                                likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                                likeButton.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
                                likeText.setTextColor(Color.WHITE);
                            }

                    });
            }

            likeFrame.setOnClickListener(view -> {
                // Liking needs a signed-in user with a non-empty email; otherwise only a toast is
                // shown and nothing is written.
                if(FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()){

                    Toast.makeText(FullPostViewActivity.this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();


                }else {
                    toggleLike(postPath);
                    // The animation plays at once, before the Firestore write finishes.
                    animateView(likeButton, Techniques.RubberBand);
                }
            });

            // Passes the post id and the author name to CommentsActivity.
            commentFrame.setOnClickListener(view -> {
            Intent intent = new Intent(FullPostViewActivity.this, CommentsActivity.class);
            intent.putExtra(getString(R.string.itemId), postId);
            intent.putExtra(getString(R.string.sample_name), username);
            startActivity(intent);
        });

        btnMore.setOnClickListener(view -> {

            // The overlay shows the menu with btnMore as the child, so onCreateContextMenu
            // receives btnMore as its view.
            immersiveView.showContextMenuForChild(view);



        });
    }

    /**
     * The suffix is plural only above one: 0 or 1 give " Like", 2 gives " Likes". A count of zero
     * hides the icon and switcher, but the summary row is always made visible.
     */
    private void updateLikeCount(int size) {

        String suffix = (size > 1 & size != 0)? " Likes": " Like";
        likeCounter.setText(" " + mNumberFormatter.formatCompact(size) + suffix);
        likesCounterSwitcher.showNext();
        animateView(likesIcon, Techniques.Bounce);
        if(size > 0) {

            likesIcon.setVisibility(View.VISIBLE);
            likesCounterSwitcher.setVisibility(View.VISIBLE);

        }else{
            likesIcon.setVisibility(View.GONE);
            likesCounterSwitcher.setVisibility(View.GONE);
        }

        summaryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow as updateLikeCount, with a fixed " Komentar" label whatever the count.
     */
    private void updateCommentCount(int size) {

        commentCounter.setText(" " + mNumberFormatter.formatCompact(size) + " Komentar");
        commentCounterSwitcher.showNext();
        animateView(commentIcon, Techniques.Bounce);
        if(size > 0) {

            commentIcon.setVisibility(View.VISIBLE);
            commentCounterSwitcher.setVisibility(View.VISIBLE);

        }else{
            commentIcon.setVisibility(View.GONE);
            commentCounterSwitcher.setVisibility(View.GONE);
        }

        summaryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the user's like document first: if it exists, the like is removed, otherwise a
     * document holding the current time is written. The result depends on server state, not on how
     * the button looks.
     */
    private void toggleLike(String postPath) {
        if(FirebaseAuth.getInstance().getCurrentUser() == null){
            Toast.makeText(this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            return;
        }
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> like = new HashMap<>();
        // Like time stored as epoch milliseconds from the device clock.
        like.put(getResources().getString(R.string.time), new Date().getTime() );
        firestore.document(postPath).collection(getResources().getString(R.string.likes)).document(userId).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if(documentSnapshot == null)
                        return;
                    if(documentSnapshot.exists()){
                        removeLike(userId, postPath);


                    }
                    else{
                        // A successful write shows the liked look at once; likeListener would then
                        // apply the same look.
                        firestore.document(postPath).collection(getResources().getString(R.string.likes)).document(userId).set(like)
                                .addOnSuccessListener(aVoid -> {
                                    likeButton.setImageResource(R.drawable.ic_favorite_solid);
                                    likeButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                                    likeText.setTextColor(getResources().getColor(R.color.colorAccent));
                                })
                                .addOnFailureListener(e -> {
                                    Toast.makeText(FullPostViewActivity.this, "Error : "+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                                    likeButton.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
                                    likeText.setTextColor(Color.WHITE);
                                });
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(FullPostViewActivity.this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                    likeButton.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
                    likeText.setTextColor(Color.WHITE);
                });
    }

    /**
     * Deletes the user's like document; on success the button shows unliked, and on failure it
     * goes back to the liked look.
     */
    private void removeLike(String userId, String postPath) {

        firestore.document(postPath).collection(getResources().getString(R.string.likes)).document(userId).delete()
                .addOnSuccessListener(aVoid -> {
                    likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                    likeButton.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
                    likeText.setTextColor(Color.WHITE);
                }).addOnFailureListener(e -> {
            Toast.makeText(FullPostViewActivity.this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            likeButton.setImageResource(R.drawable.ic_favorite_solid);
            likeButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            likeText.setTextColor(getResources().getColor(R.color.colorAccent));
        });

    }
    /**
     * Runs a one-off animation of 700 ms on the view.
     */
    private void animateView(View view, Techniques techniques) {
        YoYo.with(techniques).duration(700).playOn(view);
    }

    /**
     * Only INVISIBLE switches to VISIBLE; VISIBLE or GONE becomes INVISIBLE, which hides the
     * overlay but keeps its layout space.
     */
    private void toggleImmersiveView(){
        if(immersiveView.getVisibility() == View.INVISIBLE) {
            immersiveView.setVisibility(View.VISIBLE);

        }
        else {
            immersiveView.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Item ids 0, 1 and 2 match the cases in onMenuItemClick. Edit and delete appear only when the
     * signed-in uid equals the author's uid; a null author uid never matches. Download is always
     * added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user!=null) {
            if (user.getUid().equals(userId)) {
                menu.add(0, 0, 0, getString(R.string.edit_post)).setOnMenuItemClickListener(this);
                menu.add(0, 1, 1, getString(R.string.delete_post)).setOnMenuItemClickListener(this);
            }
        }
        menu.add(0, 2, 2, getString(R.string.download_image)).setOnMenuItemClickListener(this);
    }

    /**
     * Removing the listeners stops snapshot callbacks from touching views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(likeListener !=null)
            likeListener .remove();
        if(likesListener !=null)
            likesListener .remove();
        if(commentsListener !=null)
            commentsListener .remove();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        switch (menuItem.getItemId()){

            case 0:

                // Opens the post editor in update mode with the current description, id, author
                // and image, then closes this view.
                startActivity(new Intent(FullPostViewActivity.this, CreatePostActivity.class)
                        .setAction("update_p")
                        .putExtra("desc", description)
                        .putExtra(getString(R.string.itemId), postId)
                        .putExtra("user_id", userId)
                        .putExtra("uri", uri));
                finish();
                break;

            case 1:

                // Deletes the post document by collection and id, the same path as postPath, and
                // goes back without waiting for the delete to finish.
                firestore.collection(getString(R.string.posts)).document(postId).delete();
                onBackPressed();
                break;

            case 2:

                // The download starts only with write permission; from Android O on, a service
                // started for background work must go through startForegroundService.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                        startForegroundService(new Intent(FullPostViewActivity.this, DownloadTask.class)
                                .putExtra("extra_download_path", uri));
                    }else
                        startService(new Intent(FullPostViewActivity.this, DownloadTask.class)
                                .putExtra("extra_download_path", uri));

                } else {
                    requestStoragePermission(immersiveView);
                }
                break;


        }

        // Returning false does not consume the click, so the system's further menu handling can
        // still run.
        return false;
    }

    /**
     * Method to request permission
     *
     * @param view parent view
     */
    private void requestStoragePermission(View view) {
        // The rationale check is true after an earlier denial; the snackbar then explains the need
        // and requests the permission only if the user taps ALLOW. Request code 0 matches the case
        // in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,   Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                    Snackbar snackbar = Snackbar.make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_LONG);
                    snackbar.setAction("ALLOW", view1 -> ActivityCompat.requestPermissions(FullPostViewActivity.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                0));
            snackbar.show();

        } else {
            // Show a dialog asking the user to allow the permission
            Toast.makeText(this, "Permission Required!", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(FullPostViewActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode){
            case 0:
                // Success needs exactly one result, and it must be granted; an empty array, as
                // when the request is interrupted, shows "Failed!".
                if(grantResults.length==1 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this, "Successful! You can now save images.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
