/*
 * Binds the comments of one post to list rows, where each comment is a Post whose author details
 * are cached in a HelperClass. A row whose Post already has a HelperClass binds at once. Otherwise
 * the row shows a shimmer placeholder, reads the author's user document, then binds with that
 * name, avatar and regular flag, and caches them back on the Post so later binds skip the read. A
 * successful bind attaches two Firestore snapshot listeners, one for the current user's like and
 * one for the whole likes collection, and they drive the like icon and counter. The more button or
 * a long click opens a context menu with edit and delete for the author, and download or close for
 * everyone.
 */
package com.miviren.live.football.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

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
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.miviren.live.football.R;
import com.miviren.live.football.activities.CreatePostActivity;
import com.miviren.live.football.activities.UserListActivity;
import com.miviren.live.football.models.HelperClass;
import com.miviren.live.football.models.Post;
import com.miviren.live.football.utils.DownloadTask;
import com.miviren.live.football.utils.GlideHelper;
import com.miviren.live.football.utils.NumberFormatter;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An adapter that displays a list of comment {@link Post}s.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    /**
     * One Firestore instance shared by the adapter and every holder for each read, write, delete
     * and snapshot listener below.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    //Number formatter for likes count.
    private final NumberFormatter likeFormatter = new NumberFormatter();
    /**
     * Cast to AppCompatActivity when storage permission is requested, so the download path only
     * works if this is an activity.
     */
    private final Context context;
    /**
     * Kept by reference, not copied; bind writes the HelperClass and both listener registrations
     * back into these Post elements.
     */
    private final List<Post> posts;
    /**
     * Document id of the parent post; every comment and like path here is built under it.
     */
    private final String postId;
    /**
     * Set once the adapter leaves its RecyclerView and never cleared here; from then on bind does
     * nothing, so late Firestore callbacks no longer update views.
     */
    private boolean isDetached;

    public CommentAdapter(Context context, List<Post> items, String id) {
        this.postId = id;
        this.context = context;
        this.posts = items;
    }

    // Animation for any views.
    private void animateView(View view, Techniques technique) {
        // Each animation runs for 700 ms.
        YoYo.with(technique).duration(700).playOn(view);
    }

    //Snackbar to request storage permission.
    private void requestStoragePermission(View view) {
        //If the user denied the permission previously then requesting permission
        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //Displaying a snackbar with an option to request the permission.
            Snackbar snackbar = Snackbar.make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_LONG);
            // The ALLOW action asks again with request code 0, the same code the other branch
            // uses.
            snackbar.setAction("ALLOW", v -> ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0));
            snackbar.show();
        } else {
            Toast.makeText(context, "Permission Required!", Toast.LENGTH_SHORT).show();
            // Android returns false for the rationale check both on a first request and after a
            // permanent denial, so this branch asks straight away.
            ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_card, parent, false));
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, int position) {
        // Uses the holder's current adapter position rather than the argument; NO_POSITION means
        // the item was removed or a data change is still pending.
        int mPosition = holder.getAdapterPosition();
        if (mPosition == RecyclerView.NO_POSITION)
            return;
        // A HelperClass is present only after an earlier successful bind, so the author's details
        // are reused without another read.
        if (posts.get(mPosition).getHelperClass() != null)
            holder.bind(posts.get(mPosition).DocumentID, posts.get(mPosition).getUid(), posts.get(mPosition).getHelperClass().getName(), posts.get(mPosition).getDescription(),
                    posts.get(mPosition).getHelperClass().getFormattedTime(), posts.get(mPosition).getHelperClass().getImage(), posts.get(mPosition).getHelperClass().getThumbnail(),
                    posts.get(mPosition).getImage(), posts.get(mPosition).getThumbnail(), posts.get(mPosition).getHelperClass().getRegular(), mPosition);
        else {
            // Placeholder state: the shimmer runs, the controls are hidden and sample text stands
            // in until bind replaces it.
            holder.shimmerLayout.startShimmerAnimation();
            holder.summaryLayout.setVisibility(View.INVISIBLE);
            holder.moreButton.setVisibility(View.INVISIBLE);
            holder.userBadge.setVisibility(View.GONE);
            holder.feedImage.setVisibility(View.GONE);
            holder.userNameView.setText(context.getResources().getString(R.string.sample_name));
            holder.descriptionView.setText(context.getResources().getString(R.string.this_is_a_sample_content));
            // The rounded backgrounds make the sample text look like skeleton bars; bind clears
            // them by setting null.
            holder.userNameView.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            holder.descriptionView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_solid_rounded));

            // Reads the author's document from the users collection, keyed by the comment's uid.
            db.collection(context.getResources().getString(R.string.users)).document(posts.get(mPosition).getUid()).get().addOnSuccessListener(documentSnapshot -> {
                // A holder rebound or moved meanwhile is left to its next bind.
                if (holder.getAdapterPosition() != mPosition) return;
                // If the author's document exists the row is bound from its fields; if not, the
                // comment itself is deleted from the post's comments collection.
                if (documentSnapshot.exists()) {
                    // The TimeAgo text is re-cased with the first character upper case and the
                    // rest lower case, e.g. "about an hour ago" becomes "About an hour ago". If
                    // the isRegularUser field is absent, getBoolean gives null and bind leaves the
                    // row in its placeholder state.
                    String time = TimeAgo.using(posts.get(mPosition).getTime());
                    holder.bind(posts.get(mPosition).DocumentID, posts.get(mPosition).getUid(), documentSnapshot.getString(context.getResources().getString(R.string.fname))
                                    + " " + documentSnapshot.getString(context.getResources().getString(R.string.lname)), posts.get(mPosition).getDescription(),
                            time.substring(0, 1).toUpperCase() + time.substring(1).toLowerCase(), documentSnapshot.getString(context.getResources().getString(R.string.image)),
                            documentSnapshot.getString(context.getResources().getString(R.string.thumbnail)), posts.get(mPosition).getImage(), posts.get(mPosition).getThumbnail(),
                            documentSnapshot.getBoolean(context.getResources().getString(R.string.isRegularUser)), mPosition);
                } else
                    db.collection(context.getResources().getString(R.string.posts)).document(postId).collection(context.getResources().getString(R.string.comments))
                            .document(posts.get(mPosition).DocumentID).delete();
            }).addOnFailureListener(e -> Snackbar.make(holder.moreButton, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show());
        }
    }

    @Override
    public int getItemCount() {
        // Includes rows still waiting for their author data.
        return posts.size();
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the base class, which returns NO_ID when stable ids are not set up.
        return super.getItemId(position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        isDetached = true;
    }

    /**
     * Each holder creates the context menu for its own row and handles clicks on that menu.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        private final AppCompatTextView userNameView;
        private final AppCompatTextView timeView;
        private final AppCompatTextView descriptionView;
        private final AppCompatTextView likeCounter;
        private final AppCompatImageButton moreButton;
        private final AppCompatImageView likeButton;
        private final CircleImageView profileImage;
        private final CircleImageView userBadge;
        private final PhotoView feedImage;
        private final LinearLayoutCompat summaryLayout;
        private final TextSwitcher likesSwitcher;
        private final ShimmerLayout shimmerLayout;
        /**
         * authorId, commentId and imageUrl are set by bind for the menu and like actions; before
         * the first bind they are null, so the menu offers only the close item.
         */
        private String authorId;
        private String commentId;
        private String imageUrl;
        /** The snapshot listeners this row added for the comment it showed last, kept on that comment too. */
        private final List<ListenerRegistration> registrations = new ArrayList<>();

        CommentViewHolder(View itemView) {
            super(itemView);
            // The more button opens the menu through summaryLayout, and that request reaches this
            // listener through the view hierarchy.
            itemView.setOnCreateContextMenuListener(this);
            shimmerLayout = itemView.findViewById(R.id.shimmer_Post);
            userBadge = itemView.findViewById(R.id.userBadge);
            profileImage = itemView.findViewById(R.id.ivUserProfile);
            userNameView = itemView.findViewById(R.id.userName);
            descriptionView = itemView.findViewById(R.id.descriptionTxt);
            timeView = itemView.findViewById(R.id.timePosted);
            moreButton = itemView.findViewById(R.id.btnMore);
            likeButton = itemView.findViewById(R.id.likeButton);
            likeCounter = itemView.findViewById(R.id.likeCounter);
            likesSwitcher = itemView.findViewById(R.id.tsLikesCounter);
            feedImage = itemView.findViewById(R.id.feedImage);
            summaryLayout = itemView.findViewById(R.id.summaryLinear);
        }

        /**
         * Removes the current user's like from the comment. On success the like icon becomes a stroke;
         * on failure it stays solid.
         */
        void refreshLikeIcon(String mCurrentUserId, String mCommentId) {
            // Deletes the document at posts/postId/comments/commentId/likes/currentUserId, so each
            // user holds at most one like document per comment.
            db.collection(context.getResources().getString(R.string.posts)).document(postId).collection(context.getResources().getString(R.string.comments))
                    .document(mCommentId).collection(context.getResources().getString(R.string.likes)).document(mCurrentUserId).delete().addOnSuccessListener(aVoid ->
                    likeButton.setImageResource(R.drawable.ic_favorite_stroke)).addOnFailureListener(e -> {
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                // The delete failed, so the like still exists and the icon stays solid.
                likeButton.setImageResource(R.drawable.ic_favorite_solid);
            });
        }

        /**
         * Toggles the like state of the current user.
         * If the current user has liked this list item, their like will be removed, and vice-versa.
         */
        void onLikeClicked(String mCommentId) {
            // Liking needs a signed-in user with at least one provider entry; any other user only
            // gets the sign-in toast.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getProviderData() != null && !FirebaseAuth.getInstance().getCurrentUser().getProviderData().isEmpty()) {
                final String mCurrentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                // The like document's only field is the current time in epoch milliseconds, stored
                // under the time key.
                Map<String, Object> time = new HashMap<>();
                time.put(context.getResources().getString(R.string.time), new Date().getTime());
                db.collection(context.getResources().getString(R.string.posts)).document(postId).collection(context.getResources().getString(R.string.comments))
                        .document(mCommentId).collection(context.getResources().getString(R.string.likes)).document(mCurrentUserId).get().addOnSuccessListener(documentSnapshot -> {
                    // A null snapshot does nothing at all.
                    if (documentSnapshot != null) {
                        if (documentSnapshot.exists())
                            refreshLikeIcon(mCurrentUserId, mCommentId);
                        else
                            db.collection(context.getResources().getString(R.string.posts)).document(postId).collection(context.getResources().getString(R.string.comments))
                                    .document(mCommentId).collection(context.getResources().getString(R.string.likes)).document(mCurrentUserId).set(time)
                                    .addOnSuccessListener(aVoid -> likeButton.setImageResource(R.drawable.ic_favorite_solid)).addOnFailureListener(e -> {
                                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                // The write failed, so the icon goes back to the unliked stroke.
                                likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                            });
                    }
                }).addOnFailureListener(e -> {
                    Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    // If the read fails, the icon shows as unliked.
                    likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                });
            } else {
                Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Updates the {@code itemView}'s like count text and makes the like counter open the list of users
         * who liked the comment.
         */
        @SuppressLint("SetTextI18n")
        void updateLikeCount(int size) {
            // Counts of 0 and 1 get " Like" and anything above 1 gets " Likes", e.g. size 1 gives
            // " 1 Like" if NumberFormatter prints 1 as "1". The number itself comes from
            // formatCompact.
            likeCounter.setText(" " + likeFormatter.formatCompact(size) + ((size > 1 & size != 0) ? " Likes" : " Like"));
            // Moves the switcher to its next child on each count update.
            likesSwitcher.showNext();
            // UserListActivity receives the likes collection path as one slash-joined string:
            // posts, post id, comments, comment id, likes.
            likesSwitcher.setOnClickListener(v -> context.startActivity(new Intent(context, UserListActivity.class).putExtra(context.getString(R.string.itemId), context.getString(R.string.posts) + "/" + postId
                    + "/" + context.getString(R.string.comments) + "/" + commentId + "/" + context.getString(R.string.likes))));
            // Bounces on every count update, including the first snapshot after bind.
            animateView(likesSwitcher, Techniques.Bounce);
        }

        @SuppressLint("SetTextI18n")
        void bind(final String id, final String userId, String name, String description, String time, String image, String thumbnail, String content, String postThumbnail, final Boolean isRegular, final int position) {
            // Nothing happens once the adapter is detached, when context is null, or when
            // isRegular is null; in those cases the row keeps whatever it showed before.
            if (!isDetached && context != null && isRegular != null) {
                // A rebound row first drops the listeners it added for the comment it showed before.
                for (ListenerRegistration registration : registrations) registration.remove();
                registrations.clear();
                // Caches the author details, with the time already formatted, so the next
                // onBindViewHolder for this Post takes the direct path.
                posts.get(position).setHelperClass(new HelperClass(name, image, thumbnail, time, isRegular));
                authorId = userId;
                commentId = id;
                imageUrl = content;
                // An empty description hides its view; visibility is set in both branches because
                // rows are recycled.
                if (description.isEmpty())
                    descriptionView.setVisibility(View.GONE);
                else
                    descriptionView.setVisibility(View.VISIBLE);
                userNameView.setText(name);
                timeView.setText(time);
                descriptionView.setText(description);
                // Removes the skeleton backgrounds set by the placeholder state.
                userNameView.setBackground(null);
                descriptionView.setBackgroundDrawable(null);
                // With no image or thumbnail the default avatar is set directly; otherwise Glide
                // shows the thumbnail request first and then the full image, with the default
                // avatar as placeholder.
                if (image == null && thumbnail == null)
                    profileImage.setImageResource(R.drawable.ic_user);
                else
                    GlideHelper.getGlideRequestManager(context).load(image).thumbnail(GlideHelper.getGlideRequestManager(context).load(thumbnail)).placeholder(R.drawable.ic_user)
                            .diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                            // Returning false lets Glide go on and set the error or placeholder on
                            // the target itself.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            // Returning false lets Glide put the loaded drawable into
                            // profileImage.
                            return false;
                        }
                    }).into(profileImage);
                // The attached image is hidden only when both its URL and its thumbnail are null.
                if (content == null && postThumbnail == null)
                    feedImage.setVisibility(View.GONE);
                else {
                    feedImage.setVisibility(View.VISIBLE);
                    GlideHelper.getGlideRequestManager(context).load(content).thumbnail(GlideHelper.getGlideRequestManager(context).load(postThumbnail)).placeholder(R.drawable.app_banner)
                            .diskCacheStrategy(DiskCacheStrategy.DATA).into(feedImage);
                }
                // The badge marks authors whose regular flag is false.
                if (!isRegular)
                    userBadge.setVisibility(View.VISIBLE);
                else
                    userBadge.setVisibility(View.GONE);
                // Stops the shimmer started by the placeholder state.
                shimmerLayout.stopShimmerAnimation();
                // A tap toggles the current user's like and plays a rubber-band animation.
                likeButton.setOnClickListener(v -> {
                    onLikeClicked(id);
                    animateView(likeButton, Techniques.RubberBand);
                });
                // Opens the row's context menu, which onCreateContextMenu fills.
                moreButton.setOnClickListener(v -> summaryLayout.showContextMenuForChild(v));
                // A long click acts like the more button and returns true, so the click is
                // consumed.
                itemView.setOnLongClickListener(v -> {
                    moreButton.performClick();
                    return true;
                });
                // The per-user like listener is attached only for a signed-in user; its
                // registration is stored on the Post and in this holder's list.
                if (FirebaseAuth.getInstance().getCurrentUser() != null)
                    posts.get(position).likeListener = db.collection(context.getResources().getString(R.string.posts)).document(postId).collection(context.getResources().getString(R.string.comments))
                            .document(posts.get(position).DocumentID).collection(context.getResources().getString(R.string.likes))
                            .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).addSnapshotListener((document, e) -> {
                                // Listener errors are ignored, so the icon keeps its last state.
                                if (e != null) {
                                    return;
                                }
                                // An existing like document means the user has liked the comment:
                                // solid icon and accent-coloured counter. Otherwise the icon is a
                                // stroke and the counter is white.
                                if (document != null && document.exists()) {
                                    likeButton.setImageResource(R.drawable.ic_favorite_solid);
                                    likeCounter.setTextColor(context.getResources().getColor(R.color.colorAccent));
                                } else {
                                    likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                                    likeCounter.setTextColor(Color.WHITE);
                                }
                            });
                if (FirebaseAuth.getInstance().getCurrentUser() != null)
                    registrations.add(posts.get(position).likeListener);
                // The count listener is attached whether or not anyone is signed in; each snapshot
                // counts the whole likes collection again.
                posts.get(position).getLikeListener = db.collection(context.getResources().getString(R.string.posts)).document(postId).collection(context.getResources().getString(R.string.comments))
                        .document(posts.get(position).DocumentID).collection(context.getResources().getString(R.string.likes)).addSnapshotListener((queryDocumentSnapshots, e) -> {
                            if (e != null) {
                                return;
                            }
                            // Any exception from updateLikeCount is swallowed, so a failed update
                            // leaves the old count.
                            if (queryDocumentSnapshots != null)
                                try {
                                    if (queryDocumentSnapshots.isEmpty())
                                        updateLikeCount(0);
                                    else
                                        updateLikeCount(queryDocumentSnapshots.size());
                                } catch (Exception ignored) {
                                }
                        });
                // Both registrations are kept, so the next bind of this holder can remove them.
                registrations.add(posts.get(position).getLikeListener);
                // The controls are revealed only at the end of a bind that passed the guard.
                moreButton.setVisibility(View.VISIBLE);
                summaryLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Edit and delete appear only for the comment's author; item ids 0, 1 and 2 match the
            // cases in onMenuItemClick.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getUid().equals(authorId)) {
                menu.add(Menu.NONE, 0, 0, context.getString(R.string.edit_comment)).setOnMenuItemClickListener(this);
                menu.add(Menu.NONE, 1, 1, context.getString(R.string.delete_comment)).setOnMenuItemClickListener(this);
            }
            // The third item reads download when the comment has an image and close when it does
            // not.
            menu.add(Menu.NONE, 2, 2, (imageUrl == null) ? context.getString(R.string.close) : context.getString(R.string.download_image)).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            switch (item.getItemId()) {
                case 0:
                    // Opens the editor with action "update_c" and the current text, comment id,
                    // post id, author id and image URL as extras.
                    context.startActivity(new Intent(context, CreatePostActivity.class).setAction("update_c").putExtra("desc", descriptionView.getText().toString())
                            .putExtra(context.getString(R.string.commentId), commentId).putExtra(context.getString(R.string.itemId), postId).putExtra("user_id", authorId).putExtra("uri", imageUrl));
                    break;
                case 1:
                    // Deletes the comment document at once, with no confirmation step.
                    db.collection(context.getString(R.string.posts)).document(postId).collection(context.getString(R.string.comments)).document(commentId).delete();
                    break;
                case 2:
                    if (imageUrl == null) {
                        // The close item has nothing to do beyond collapsing.
                        item.collapseActionView();
                    } else {
                        // Starts the download service only when write permission is held; from
                        // Android O on, startForegroundService is needed to start a service from
                        // here.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                context.startForegroundService(new Intent(context, DownloadTask.class).putExtra("extra_download_path", imageUrl));
                            else
                                context.startService(new Intent(context, DownloadTask.class).putExtra("extra_download_path", imageUrl));
                        } else
                            requestStoragePermission(feedImage);
                    }
                    break;
                default:
                    break;
            }
            // Returns false, so normal menu item handling continues after this.
            return false;
        }
    }
}
