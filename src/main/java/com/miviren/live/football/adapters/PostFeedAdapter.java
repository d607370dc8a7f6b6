/*
 * Feeds a RecyclerView with one header row followed by one card per post, reading authors, likes
 * and comments from Firestore. Row 0 is either a profile header for userId or a compose-post
 * header, and every later row shows the post at its position minus one. A post card binds at once
 * from the author details cached on the post. Otherwise it shows shimmer placeholders while it
 * fetches the author's user document, then binds through bindPost, which caches those details for
 * later binds. Each bound card attaches live listeners for comment count, like count and the
 * viewer's own like, and drops the previous post's listeners when it is rebound. The adapter
 * shares a rotating banner position across rows, plus a detached flag and the profile header's
 * presence listener, both handled in onDetachedFromRecyclerView.
 */
package com.miviren.live.football.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.miviren.live.football.R;
import com.miviren.live.football.activities.CommentsActivity;
import com.miviren.live.football.activities.CreatePostActivity;
import com.miviren.live.football.activities.FullPostViewActivity;
import com.miviren.live.football.activities.UserListActivity;
import com.miviren.live.football.fragments.UserPostsFragment;
import com.miviren.live.football.models.CampaignModel;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Must be an AppCompatActivity: the permission request, the profile dialog and the post header
     * all cast it to one.
     */
    final Context context;
    /**
     * Held by reference, not copied; binding writes each post's cached HelperClass and its
     * listener registrations back into these entries.
     */
    private final List<Post> posts;
    /**
     * Profile shown in the user header row, and the Realtime Database child whose presence
     * listener is removed on detach.
     */
    private final String userId;
    /**
     * When true, profile taps do nothing and the verified and announcement badges stay hidden.
     */
    private final boolean readOnly;
    /**
     * Chooses the user header over the compose header for row 0; it also hides badges and banners
     * on every card.
     */
    private final boolean showUserHeader;

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final NumberFormatter numberFormatter = new NumberFormatter();

    /**
     * Set once the adapter leaves its RecyclerView; bindPost checks it so late Firestore callbacks
     * stop touching rows.
     */
    private boolean detached;
    /**
     * Assigned by UserHeaderViewHolder when it starts watching presence, so the adapter can remove
     * that listener on detach.
     */
    private ValueEventListener valueListener;

    /**
     * Filled by loadBanner; both must be non-null before a banner row is shown.
     */
    private String bannerUrl;
    private String bannerRedirect;
    /**
     * Position in the banner array, shared by all rows and advanced after each banner shown, so
     * successive banner rows rotate.
     */
    private int bannerIndex;

    public PostFeedAdapter(Context context, List<Post> posts, boolean showUserHeader, boolean readOnly, String userId) {
        this.context = context;
        this.posts = posts;
        this.userId = userId;
        this.readOnly = readOnly;
        this.showUserHeader = showUserHeader;
    }

    private void animatePulse(View view){
        YoYo.with(Techniques.Pulse).duration(700).playOn(view);
    }

    /**
     * Parses the campaign's banner list as JSON and copies url and redirect from the entry at
     * bannerIndex into the banner fields.
     */
    private void loadBanner() {
        try {
            JSONArray banners = new JSONArray(CampaignModel.getBANNERS());
            // Wraps the rotation: with three banners, an index of 3 goes back to 0. An empty array
            // also resets to 0, and the read below then throws.
            if (bannerIndex == banners.length()) bannerIndex = 0;
            JSONObject banner = banners.getJSONObject(bannerIndex);
            bannerUrl = banner.getString("url");
            bannerRedirect = banner.getString("redirect");
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Asks for write access to external storage for the image download; context must be an
     * AppCompatActivity for the casts.
     */
    private void requestStoragePermission(View view) {
        // True when the user has declined before. A snackbar anchored on the given view then
        // explains the need and requests only if ALLOW is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Snackbar snackbar = Snackbar.make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_LONG);
            snackbar.setAction("ALLOW", v -> {
                ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            });
            snackbar.show();
        } else {
            // No rationale case: shows a short toast and requests straight away. Both paths use
            // request code 0, so the activity's permission callback sees that code.
            Toast.makeText(context, "Permission Required!", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still yields 1 row.
        return posts.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // Keeps the base behaviour, so rows carry no stable ids.
        return super.getItemId(position) ;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the user header and type 1 the compose header, both only at position 0. Type 2
        // is a post card; onCreateViewHolder inflates by these same numbers.
        if (position == 0 && showUserHeader) return 0;
        if (position == 0) return 1;
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only post cards are bound here; both header holders fill themselves in their
        // constructors.
        if (holder instanceof PostViewHolder) {
            PostViewHolder viewHolder = (PostViewHolder) holder;
            // Uses the holder's current adapter position rather than the position argument.
            // Position 0 maps to -1, which is skipped.
            int index = toDataIndex(holder.getAdapterPosition());
            if (index == -1) return;
            // Recycled holders still show the previous post, so stale listeners, images, badges
            // and the options button are cleared or hidden until bindPost enables what the new
            // post needs.
            viewHolder.userImage.setOnClickListener(null);
            viewHolder.readMore.setVisibility(View.GONE);
            viewHolder.feedImage.setVisibility(View.GONE);
            viewHolder.announcedText.setVisibility(View.GONE);
            viewHolder.verifiedBadge.setVisibility(View.GONE);
            viewHolder.moreButton.setVisibility(View.INVISIBLE);
            viewHolder.userBadge.setVisibility(View.INVISIBLE);
            viewHolder.optionsLayout.setVisibility(View.INVISIBLE);
            // A cached HelperClass means the author was fetched on an earlier bind, so the card
            // binds without another read.
            if (posts.get(index).getHelperClass() != null) {
                viewHolder.bindPost(posts.get(index).DocumentID, posts.get(index).getUid(), posts.get(index).getHelperClass().getName(), posts.get(index).getDescription(),
                        posts.get(index).getHelperClass().getFormattedTime(),
                        posts.get(index).getHelperClass().getImage(),
                        posts.get(index).getHelperClass().getThumbnail(),
                        posts.get(index).getImage(),posts.get(index).getThumbnail(),
                        posts.get(index).getHelperClass().getRegular(), index);
            } else {
                // Placeholder content is shown until the author's profile is loaded
                viewHolder.shimmerLayout.startShimmerAnimation();
                viewHolder.userName.setText(context.getResources().getString(R.string.sample_name));
                viewHolder.timePosted.setText(context.getResources().getString(R.string.sample_time));
                viewHolder.descriptionText.setText(context.getResources().getString(R.string.this_is_a_sample_content));
                viewHolder.userImage.setImageResource(R.color.grey);
                // Gives the placeholder texts a rounded background; bindPost removes it once real
                // content arrives.
                viewHolder.userName.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
                viewHolder.timePosted.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
                viewHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
                // Fetches the author's user document (collection names come from string resources)
                // to fill the card asynchronously.
                firestore.collection(context.getResources().getString(R.string.users))
                        .document(posts.get(index).getUid())
                        .get()
                        .addOnSuccessListener(snapshot -> {
                            if (snapshot == null) return;
                            // A holder rebound or moved meanwhile is left to its next bind.
                            if (toDataIndex(viewHolder.getAdapterPosition()) != index) return;
                            // Formats the post time relative to now, then upper-cases the first
                            // character and lower-cases the rest. A result of "about an hour ago"
                            // becomes "About an hour ago".
                            String formattedTime = com.github.marlonlom.utilities.timeago.TimeAgo.using(posts.get(index).getTime());
                            String extractedTime = formattedTime.substring(0, 1).toUpperCase() + formattedTime.substring(1).toLowerCase();
                            // The name joins first and last name with a space. A missing
                            // isRegularUser flag arrives as null, which bindPost treats as nothing
                            // to show, so the shimmer placeholder stays.
                            viewHolder.bindPost(posts.get(index).DocumentID,
                                    posts.get(index).getUid(),
                                    snapshot.getString(context.getResources().getString(R.string.fname)) + " " + snapshot.getString(context.getResources().getString(R.string.lname)),
                                    posts.get(index).getDescription(), extractedTime,
                                    snapshot.getString(context.getResources().getString(R.string.image)),
                                    snapshot.getString(context.getResources().getString(R.string.thumbnail)),
                                    posts.get(index).getImage(), posts.get(index).getThumbnail(),
                                    snapshot.getBoolean(context.getResources().getString(R.string.isRegularUser)), index);
                        }).addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each type gets its own layout: user_head, post_head or post_card.
        if (viewType == 0) return new UserHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.user_head, parent, false));
        if (viewType == 1) return new PostHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.post_head, parent, false));
        return new PostViewHolder(LayoutInflater.from(context).inflate(R.layout.post_card, parent, false));
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Marks the adapter detached first so pending callbacks bail out in bindPost.
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
        if (valueListener != null) {
            // Removes the presence listener from the same users/userId path it was registered on
            // in UserHeaderViewHolder.
            FirebaseDatabase.getInstance().getReference().child(context.getResources().getString(R.string.users)).child(userId).removeEventListener(valueListener);
        }
    }

    // The first row is a header, so posts start at adapter position 1
    private int toDataIndex(int index) {
        // Adapter position 3 maps to posts.get(2).
        return index - 1;
    }

    /**
     * Card for one post: author header, text with read-more, optional image, like and comment
     * counters, context menu and an occasional campaign banner. Its fields are refreshed by
     * bindPost on every bind.
     */
    class PostViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        private final ShimmerLayout shimmerLayout;
        private final AppCompatTextView userName, likeText, timePosted;
        private final AppCompatTextView readMore, descriptionText, announcedText;
        private final AppCompatImageView bannerImage;
        private final CircleImageView userBadge, userImage;
        private final AppCompatImageButton moreButton;
        private final LinearLayoutCompat verifiedBadge, optionsLayout;
        private final AppCompatTextView commentText;
        private final PhotoView feedImage;
        /**
         * Set by bindPost and read later by the context menu and the like long-press, so they
         * always refer to the post last bound.
         */
        private String postId, postUserId;
        /**
         * Full-size image URL of the bound post, or null for a text-only post. It decides whether
         * the menu offers a download and is passed along when editing.
         */
        private String downloadPath;
        /** The snapshot listeners this row added for the post it showed last, kept on that post too. */
        private final List<ListenerRegistration> registrations = new ArrayList<>();

        PostViewHolder(View itemView) {
            super(itemView);
            // Long press on the row and the more button both end in onCreateContextMenu below.
            itemView.setOnCreateContextMenuListener(this);
            shimmerLayout = itemView.findViewById(R.id.shimmer_Post);
            userName = itemView.findViewById(R.id.userName);
            likeText = itemView.findViewById(R.id.likeTxt);
            timePosted = itemView.findViewById(R.id.timePosted);
            readMore = itemView.findViewById(R.id.readMore);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            verifiedBadge = itemView.findViewById(R.id.verifiedPost);
            announcedText = itemView.findViewById(R.id.annonText);
            bannerImage = itemView.findViewById(R.id.banner_image);
            userBadge = itemView.findViewById(R.id.userBadge);
            userImage = itemView.findViewById(R.id.ivUserProfile);
            moreButton = itemView.findViewById(R.id.btnMore);
            feedImage = itemView.findViewById(R.id.feedImage);
            optionsLayout = itemView.findViewById(R.id.linearOptions);
            commentText = itemView.findViewById(R.id.commentTxt);
        }

        // Removes the user's like from the post
        void refreshLikeIcon(String uid, String doc) {
            // Deletes posts/{doc}/likes/{uid}. On success the icon turns to the outline heart; on
            // failure it is set back to solid, since the like still stands.
            firestore.collection(context.getResources().getString(R.string.posts))
                    .document(doc)
                    .collection(context.getResources().getString(R.string.likes))
                    .document(uid)
                    .delete()
                    .addOnSuccessListener(aVoid -> {
                        likeText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_favorite_stroke), null, null, null);
                        likeText.setCompoundDrawablePadding(20);
                    }).addOnFailureListener(e -> {
                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        likeText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_favorite_solid), null, null, null);
                        likeText.setCompoundDrawablePadding(20);
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The post's author gets edit (id 0) and delete (id 1). The account whose uid matches
            // CampaignModel.getUID() gets delete only, and anyone else gets neither.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null && user.getUid().equals(postUserId)) {
                contextMenu.add(Menu.NONE, 0, 0, context.getString(R.string.edit_post)).setOnMenuItemClickListener(this);
                contextMenu.add(Menu.NONE, 1, 1, context.getString(R.string.delete_post)).setOnMenuItemClickListener(this);
            } else if (user != null && user.getUid().equals(CampaignModel.getUID())) {
                contextMenu.add(Menu.NONE, 1, 1, context.getString(R.string.delete_post)).setOnMenuItemClickListener(this);
            }
            // Item 2 is always added. It reads as a download option when the post has an image,
            // otherwise as a close entry.
            contextMenu.add(Menu.NONE, 2, 2, downloadPath == null ? context.getString(R.string.close) : context.getString(R.string.download_image)).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Item ids match those added in onCreateContextMenu.
            switch (item.getItemId()) {
                case 0:
                    // Opens the post editor with action "update_p", carrying the current
                    // description, post id, author id and image URL.
                    context.startActivity(new Intent(context, CreatePostActivity.class).setAction("update_p").putExtra("desc", descriptionText.getText().toString()).putExtra(context.getString(R.string.itemId), postId).putExtra("user_id", postUserId).putExtra("uri", downloadPath));
                    break;
                case 1:
                    // Deletes the post document directly, with no success or failure listener
                    // attached.
                    firestore.collection(context.getString(R.string.posts)).document(postId).delete();
                    break;
                case 2:
                    // Without an image the item only collapses; with one, the download runs only
                    // once storage permission is granted.
                    if (downloadPath == null) {
                        item.collapseActionView();
                    } else {
                        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // From Android 8.0 background service starts are restricted, so the
                            // download service is started as a foreground service there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(new Intent(context, DownloadTask.class).putExtra("extra_download_path", downloadPath));
                            else context.startService(new Intent(context, DownloadTask.class).putExtra("extra_download_path", downloadPath));
                        } else {
                            // The snackbar from requestStoragePermission is anchored on the feed
                            // image.
                            requestStoragePermission(feedImage);
                        }
                    }
                    break;
            }
            // Returning false leaves the click unconsumed, so normal menu handling still runs.
            return false;
        }

        // Removes the like if the user already liked the post, otherwise adds it
        void toggleLike(String doc) {
            // A signed-in account with no email, or an empty one, is treated as signed out and
            // cannot like.
            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) { Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show(); return; }
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

            // The like document holds only the time it was made, in epoch milliseconds.
            Map<String, Object> like = new HashMap<>();
            like.put(context.getResources().getString(R.string.time), new Date().getTime());

            // Each user's like is a document keyed by their uid under the post's likes collection,
            // so one user has at most one like per post. It is read first to decide the direction.
            firestore.collection(context.getResources().getString(R.string.posts))
                    .document(doc)
                    .collection(context.getResources().getString(R.string.likes))
                    .document(uid)
                    .get()
                    .addOnSuccessListener(snapshot -> {
                        if (snapshot == null) return;
                        // An existing like means this tap is an unlike.
                        if (snapshot.exists()) {
                            refreshLikeIcon(uid, doc);
                        } else {
                            // No like yet: writes the document, and on success the icon turns
                            // solid.
                            firestore.collection(context.getResources().getString(R.string.posts))
                                    .document(doc)
                                    .collection(context.getResources().getString(R.string.likes))
                                    .document(uid)
                                    .set(like)
                                    .addOnSuccessListener(documentReference -> {
                                        likeText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_favorite_solid), null, null, null);
                                        likeText.setCompoundDrawablePadding(20);
                                    }).addOnFailureListener(e -> {
                                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        // A failed write leaves the post unliked, so the outline
                                        // heart is restored.
                                        likeText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_favorite_stroke), null, null, null);
                                        likeText.setCompoundDrawablePadding(20);
                                    });
                        }
                    }).addOnFailureListener(e -> {
                        // If the read fails, neither write happens and the icon falls back to the
                        // outline heart.
                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        likeText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_favorite_stroke), null, null, null);
                        likeText.setCompoundDrawablePadding(20);
                    });
        }

        void setCommentCount(int count) {
            // Shows the compactly formatted count followed by a fixed " Komentar" suffix.
            commentText.setText(numberFormatter.formatCompact(count)+" Komentar");
        }

        void setLikeCount(int count) {
            // Only counts of 2 or more take " Likes"; 0 and 1 take " Like", so a count of 1 gives
            // the formatted 1 followed by " Like".
            boolean alt = count > 1 & count != 0;
            String s = alt ? " Likes" : " Like";
            likeText.setText(numberFormatter.formatCompact(count) + s);
            // Re-set on every like snapshot. It reads postId when pressed and opens the user list
            // for the path built as posts resource + "/" + postId + "/" + likes resource.
            likeText.setOnLongClickListener(v -> {
                context.startActivity(new Intent(context, UserListActivity.class).putExtra(context.getString(R.string.itemId), context.getString(R.string.posts)+"/"+postId+"/"+context.getString(R.string.likes)));
                return true;
            });
        }

        void bindPost(String documentID, String UID, String username, String Description, String Time, String ProfilePicUrl, String thumbUrl, String PostPicUrl,String PostPicThumbUrl, Boolean isRegular, int index) {
            // Stops when the adapter is detached, the context is gone, or the regular flag could
            // not be read. In the last case the row keeps its placeholder.
            if (detached || context == null || isRegular == null) return;
            // A rebound row first drops the listeners it added for the post it showed before.
            for (ListenerRegistration registration : registrations) registration.remove();
            registrations.clear();
            // Caches the author details on the post, so the next bind of this position skips the
            // Firestore fetch.
            posts.get(index).setHelperClass(new HelperClass(username, ProfilePicUrl, thumbUrl, Time, isRegular));
            postUserId = UID;
            postId = documentID;
            // Stored so the context menu can decide between download and close.
            downloadPath = PostPicUrl;

            userName.setText(username);
            timePosted.setText(Time);
            descriptionText.setText(Description);

            // Drops the placeholder backgrounds set while the author was loading.
            userName.setBackground(null);
            timePosted.setBackground(null);
            descriptionText.setBackground(null);

            // Turns web addresses, emails, phone numbers and map addresses in the description into
            // tappable links.
            Linkify.addLinks(descriptionText, Linkify.ALL);

            // The default avatar is used only when both URLs are null. Otherwise Glide shows the
            // thumbnail first, then the full image, caching the original data on disk.
            if (ProfilePicUrl == null && thumbUrl == null) userImage.setImageResource(R.drawable.ic_user);
            else {

                GlideHelper.getGlideRequestManager(context)
                        .load(ProfilePicUrl)
                        .thumbnail(GlideHelper.getGlideRequestManager(context).load(thumbUrl))
                        .placeholder(R.drawable.ic_user)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false from both callbacks lets Glide carry on with its
                                // normal handling and set the image or placeholder itself.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(userImage);
            }
            // The image area takes no space unless the post has a full or thumbnail URL.
            if (PostPicUrl == null && PostPicThumbUrl == null) {
                feedImage.setVisibility(View.GONE);
            } else {
                feedImage.setVisibility(View.VISIBLE);
                GlideHelper.getGlideRequestManager(context)
                        .load(PostPicUrl)
                        .thumbnail(GlideHelper.getGlideRequestManager(context).load(PostPicThumbUrl))
                        .placeholder(R.drawable.ic_user)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(feedImage);
            }

            // Opens the author's posts sheet after a short pulse animation; a read-only feed
            // ignores the tap.
            userImage.setOnClickListener(view -> {
                if (readOnly) return;
                animatePulse(userImage);
                Bundle bundle = new Bundle();
                bundle.putString(context.getString(R.string.uid), UID);
                UserPostsFragment userPostsFragment = new UserPostsFragment();
                userPostsFragment.setArguments(bundle);
                // Shown through the activity's support fragment manager under the tag "Profile",
                // with the author's uid as its argument.
                userPostsFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "Profile");
            });
            // Badges appear only for non-regular authors on a writable feed without the user
            // header. A regular author, a read-only feed or a profile feed hides them all.
            if (readOnly || isRegular || showUserHeader) {
                userBadge.setVisibility(View.INVISIBLE);
                verifiedBadge.setVisibility(View.GONE);
                announcedText.setVisibility(View.GONE);
            } else {
                userBadge.setVisibility(View.VISIBLE);
                // The announcement label is the announced-by string with the author's name on the
                // next line.
                announcedText.setText(context.getString(R.string.announced_by_n)+"\n"+username);
                verifiedBadge.setVisibility(View.VISIBLE);
                announcedText.setVisibility(View.VISIBLE);
            }
            // Stops the placeholder shimmer started in onBindViewHolder, if any.
            shimmerLayout.stopShimmerAnimation();

            // Shows the row's context menu for the button; its items come from onCreateContextMenu
            // registered on the row.
            moreButton.setOnClickListener(view -> optionsLayout.showContextMenuForChild(view));

            // Live listener on the post's comments collection: each snapshot's document count
            // becomes the comment label. The registration is stored on the post and in this row.
            posts.get(index).setCommentListener(firestore.collection(context.getResources().getString(R.string.posts))
                    .document(posts.get(index).DocumentID)
                    .collection(context.getResources().getString(R.string.comments))
                    .addSnapshotListener((values, error) -> {
                        if (error != null) return;
                        if (values != null) {
                            try {
                                // A snapshot's size is its document count, so three comment
                                // documents show a count of 3.
                                if (values.isEmpty()) setCommentCount(0);
                                else setCommentCount(values.size());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    }));
            // Kept so the next bind of this holder can remove it before listening for another
            // post.
            registrations.add(posts.get(index).commentListener);

            // Same pattern for the likes collection, driving the like count and its long-press
            // list.
            posts.get(index).setLikeListener(firestore.collection(context.getResources().getString(R.string.posts))
                    .document(posts.get(index).DocumentID)
                    .collection(context.getResources().getString(R.string.likes))
                    .addSnapshotListener((values, error) -> {
                        if (error != null) return;
                        if (values != null) {
                            try {
                                if (values.isEmpty()) setLikeCount(0);
                                else setLikeCount(values.size());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    }));
            // Registered here before the post's likeListener field is replaced below.
            registrations.add(posts.get(index).likeListener);

            // Only accounts with a non-empty email get the own-like icon listener; others see
            // whatever icon the layout gives.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                // The post's likeListener field now points at this per-user listener, while the
                // count listener stays reachable through registrations.
                posts.get(index).likeListener = firestore.collection(context.getResources().getString(R.string.posts))
                        .document(posts.get(index).DocumentID)
                        .collection(context.getResources().getString(R.string.likes))
                        .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .addSnapshotListener((snapshot, error) -> {
                            if (error != null) return;
                            // Keeps the heart in step with the like document: solid while it
                            // exists, outline once it is gone, including changes made elsewhere.
                            if (snapshot != null && snapshot.exists()) {
                                likeText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_favorite_solid), null, null, null);
                                likeText.setCompoundDrawablePadding(20);
                            } else {
                                likeText.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_favorite_stroke), null, null, null);
                                likeText.setCompoundDrawablePadding(20);
                            }
                        });
                registrations.add(posts.get(index).likeListener);
            }

            // Captures this bind's document id, so the tap always acts on the post now shown.
            likeText.setOnClickListener(view -> toggleLike(documentID));

            // Opens the comments screen with the post id and the author's name.
            commentText.setOnClickListener(view -> context.startActivity(new Intent(context, CommentsActivity.class).putExtra(context.getString(R.string.itemId), documentID).putExtra(context.getString(R.string.sample_name), username)));

            readMore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            // Read-more shows only when the last laid-out line is ellipsized. Before the first
            // layout pass getLayout() is null, so a fresh row starts with it hidden.
            if (descriptionText.getLayout() != null && descriptionText.getLayout().getEllipsisCount(descriptionText.getLayout().getLineCount() - 1) > 0) readMore.setVisibility(View.VISIBLE);
            else readMore.setVisibility(View.GONE);

            readMore.setOnClickListener(v -> {
                // Integer.MAX_VALUE marks the expanded state; expanding removes the ellipsis and
                // the line limit.
                if (descriptionText.getMaxLines() != Integer.MAX_VALUE) {
                    descriptionText.setEllipsize(null);
                    descriptionText.setMaxLines(Integer.MAX_VALUE);
                    readMore.setText(context.getString(R.string.show_less));
                } else {
                    // Collapsing goes back to five lines with an end ellipsis.
                    descriptionText.setMaxLines(5);
                    descriptionText.setEllipsize(TextUtils.TruncateAt.END);
                    readMore.setText(context.getString(R.string.show_more));
                }
            });

            // Taps on the zoomable image are passed on to the row's own click handling.
            feedImage.setOnClickListener(v -> itemView.performClick());
            itemView.setOnClickListener(v -> {
                // Text-only posts ignore taps; with an image, the full view gets the author, image
                // URLs, time, text, name and post id.
                if (PostPicUrl != null || PostPicThumbUrl != null) context.startActivity(new Intent(context, FullPostViewActivity.class).putExtra(context.getString(R.string.uid), UID).putExtra(context.getString(R.string.image), PostPicUrl).putExtra(context.getString(R.string.time), Time).putExtra(context.getString(R.string.description), Description).putExtra(context.getString(R.string.thumbnail), PostPicThumbUrl).putExtra(context.getString(R.string.userImage), ProfilePicUrl).putExtra(context.getString(R.string.sample_name), username).putExtra(context.getString(R.string.itemId), documentID));
            });
            // A long press anywhere on the row opens the same menu as the more button.
            itemView.setOnLongClickListener(view -> {
                moreButton.performClick();
                return true;
            });
            // The options stay hidden from onBindViewHolder until here, so the menu only acts on a
            // fully bound post.
            moreButton.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);
            // Banners go on rows whose data index is a multiple of 5 (0, 5, 10…), only for regular
            // authors, only off the profile feed, and only when both campaign flags are on.
            if (index % 5 == 0 && !showUserHeader && isRegular && CampaignModel.isTARGET() && CampaignModel.isFetchAds()) {
                loadBanner();
                // If no banner could be read, the method ends here; the banner is its last step,
                // so nothing else is skipped.
                if (bannerUrl == null || bannerRedirect == null) return;
                bannerImage.setVisibility(View.VISIBLE);
                GlideHelper.getGlideRequestManager(context)
                        .load(bannerUrl)
                        .placeholder(R.drawable.app_logo)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(bannerImage);
                // The tap opens this banner's redirect, not the one loaded last.
                final String redirect = bannerRedirect;
                bannerImage.setOnClickListener(l -> {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
                    } catch (Exception e) {
                        Toast.makeText(context, "Error : "+e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                // Advances the shared rotation; loadBanner wraps it back to 0 at the end of the
                // list.
                bannerIndex ++;
            } else if (!detached) {
                // Rows that get no banner hide the view a recycled holder may still show.
                bannerImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compose-post header on the main feed: a tap opens the post editor, the camera button opens
     * it in photo mode, and the icon shows the viewer's thumbnail.
     */
    class PostHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CircleImageView headerIcon;

        PostHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            headerIcon = itemView.findViewById(R.id.postHeaderIcon);
            ImageButton cameraButton = itemView.findViewById(R.id.cameraBtn);
            // When auth state changes to signed out, the icon falls back to the default avatar.
            FirebaseAuth.getInstance().addAuthStateListener(v -> {if (v.getCurrentUser() == null) headerIcon.setImageResource(R.drawable.ic_user);});
            cameraButton.setOnClickListener(v -> {
                // Opens the editor with action "p_up" for accounts with a non-empty email; anyone
                // else gets a sign-in toast.
                if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) context.startActivity(new Intent(context,CreatePostActivity.class).setAction("p_up").putExtra("user_id",FirebaseAuth.getInstance().getCurrentUser().getUid())); else Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            });
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Signed-out and email-less accounts keep the default avatar and skip the profile
            // read.
            if (user == null || user.getEmail() == null || user.getEmail().isEmpty()) {
                headerIcon.setImageResource(R.drawable.ic_user);
                return;
            }
            // Reads the viewer's user document to show its thumbnail in the header.
            firestore.collection(context.getString(R.string.users))
                    .document(user.getUid())
                    .get()
                    .addOnSuccessListener(snapshot -> {
                        if (snapshot.exists()) {
                            String thumbUrl = snapshot.getString(context.getString(R.string.thumbnail));
                            // A profile with no thumbnail shows the default avatar; a missing
                            // document leaves the icon as it was.
                            if (thumbUrl != null)
                                GlideHelper.getGlideRequestManager(context)
                                        .load(thumbUrl)
                                        .placeholder(R.drawable.ic_user)
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .listener(new ReactionImageListener(this))
                                        .into(headerIcon);
                            else headerIcon.setImageResource(R.drawable.ic_user);
                        }
                    })
                    .addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show());
        }

        @Override
        public void onClick(View v) {
            // Same sign-in rule as the camera button, but the editor opens with action "post".
            if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) context.startActivity(new Intent(context, CreatePostActivity.class).setAction("post").putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())); else Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Profile header for userId: it loads name, email and picture once when created, then watches
     * presence in the Realtime Database.
     */
    class UserHeaderViewHolder extends RecyclerView.ViewHolder {

        final AppCompatTextView userStatus;
        final PostFeedAdapter adapter = PostFeedAdapter.this;
        private final AppCompatTextView userEmail;
        private final CircleImageView userImage;
        private final AppCompatTextView userName;
        private final ProgressBar progressBar;
        /**
         * Root of the Realtime Database, where presence lives under users/userId.
         */
        private final DatabaseReference database = FirebaseDatabase.getInstance().getReference();

        UserHeaderViewHolder(View itemView) {
            super(itemView);
            userStatus = itemView.findViewById(R.id.userStatus);
            userName = itemView.findViewById(R.id.userName);
            userImage = itemView.findViewById(R.id.userImage);
            userEmail = itemView.findViewById(R.id.userEmail);
            progressBar = itemView.findViewById(R.id.userProgress);
            // With no userId nothing is loaded, so the header keeps its empty fields and spinner.
            if (userId == null) return;
            firestore.collection(context.getString(R.string.users))
                    .document(userId)
                    .get()
                    .addOnSuccessListener(snapshot -> {
                        // A missing profile document leaves the spinner visible and starts no
                        // presence listener.
                        if (snapshot.exists()) {
                            String name = snapshot.getString(context.getString(R.string.fname)) + " " + snapshot.getString(context.getString(R.string.lname));
                            String url = snapshot.getString(context.getString(R.string.image));
                            String thumb = snapshot.getString(context.getString(R.string.thumbnail));
                            // Same image rule as post cards: the default avatar only when both
                            // URLs are null, otherwise the thumbnail first, then the full image.
                            if (url == null && thumb == null) userImage.setImageResource(R.drawable.ic_user);
                            else {
                                GlideHelper.getGlideRequestManager(context)
                                        .load(url)
                                        .thumbnail(GlideHelper.getGlideRequestManager(context).load(thumb))
                                        .placeholder(R.drawable.ic_user)
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .listener(new ViewHolderImageListener(this))
                                        .into(userImage);
                            }
                            userName.setText(name);
                            userEmail.setText(snapshot.getString(context.getString(R.string.emailAd)));
                            // The listener is stored in the adapter's valueListener as it is
                            // added, which is what lets onDetachedFromRecyclerView remove it.
                            database.child(context.getResources().getString(R.string.users))
                                    .child(userId)
                                    .addValueEventListener(valueListener = new PresenceListener(this));
                            // The spinner is hidden only after a profile was found and shown.
                            progressBar.setVisibility(View.GONE);
                        }
                    })
                    .addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
}
