/*
 * Shows feed posts with author name, picture, relative time, description and an optional post
 * image. A post whose author details are already cached on it in a HelperClass is bound straight
 * away. Otherwise the row shows a placeholder layout while the author's document is fetched from
 * Firestore by uid. A fetch that finds the author binds the row and caches the details so later
 * binds skip the fetch; a fetch that finds no author removes the post from the list. Tapping a
 * post that has an image opens FullPostViewActivity with everything needed to show it.
 */
package com.miviren.live.football.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.R;
import com.miviren.live.football.activities.FullPostViewActivity;
import com.miviren.live.football.models.HelperClass;
import com.miviren.live.football.models.Post;
import com.miviren.live.football.utils.GlideHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

    private final Context context;
    private final List<Post> posts;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Set when the adapter leaves its RecyclerView; bindPost checks it before binding and again
     * between the two image loads.
     */
    private boolean detached;

    public PostAdapter(Context context, List<Post> posts) {
        this.context = context;
        this.posts = posts;
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        // Uses the holder's current adapter position and captures it for the async callback below;
        // nothing is bound while there is no position.
        final int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) return;


        // Fast path: author name, time and pictures come from the cached HelperClass, so no
        // network call is made.
        if (posts.get(adapterPosition).getHelperClass() != null) {
            holder.bindPost(posts.get(adapterPosition).DocumentID, posts.get(adapterPosition).getUid(), posts.get(adapterPosition).getHelperClass().getName(), posts.get(adapterPosition).getDescription(), posts.get(adapterPosition).getHelperClass().getFormattedTime(), posts.get(adapterPosition).getHelperClass().getImage(), posts.get(adapterPosition).getHelperClass().getThumbnail(), posts.get(adapterPosition).getImage(), posts.get(adapterPosition).getThumbnail(), adapterPosition);
        } else {
            // Placeholder state: a grey avatar, no post image, and sample texts drawn on rounded
            // backgrounds, all replaced when bindPost runs.
            holder.profileImage.setImageResource(R.color.grey);
            holder.postImage.setVisibility(View.GONE);
            holder.nameText.setText(context.getResources().getString(R.string.sample_name));
            holder.timeText.setText(context.getResources().getString(R.string.sample_time));
            holder.descriptionText.setText(context.getResources().getString(R.string.this_is_a_sample_content));
            holder.nameText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            holder.timeText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            holder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            // Looks up the author in the users collection by the post's uid; a failed lookup only
            // shows a long Snackbar with the error message, and the row keeps its placeholder.
            db.collection(context.getResources().getString(R.string.users)).document(posts.get(adapterPosition).getUid()).get().addOnSuccessListener(documentSnapshot -> {
                // A holder rebound or moved meanwhile is left to its next bind.
                if (holder.getAdapterPosition() != adapterPosition) return;
                if (documentSnapshot.exists()) {
                    // Turns the post time into relative text, then uppercases the first letter and
                    // lowercases the rest, so "two HOURS ago" becomes "Two hours ago"; this
                    // requires the text to be non-empty.
                    String formattedTime = TimeAgo.using(posts.get(adapterPosition).getTime());
                    // The name is the fname and lname fields joined by a space; the author's
                    // pictures come from the user document, while the post's own pictures come
                    // from the post.
                    holder.bindPost(posts.get(adapterPosition).DocumentID, posts.get(adapterPosition).getUid(), documentSnapshot.getString(context.getResources().getString(R.string.fname)) + " " + documentSnapshot.getString(context.getResources().getString(R.string.lname)), posts.get(adapterPosition).getDescription(), formattedTime.substring(0, 1).toUpperCase() + formattedTime.substring(1).toLowerCase(), documentSnapshot.getString(context.getResources().getString(R.string.image)), documentSnapshot.getString(context.getResources().getString(R.string.thumbnail)), posts.get(adapterPosition).getImage(), posts.get(adapterPosition).getThumbnail(), adapterPosition);
                } else {
                    // A post whose author document no longer exists is dropped from the shared
                    // list. The range notification rebinds every row from that index on, since
                    // their positions have shifted down by one.
                    posts.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);
                    notifyItemRangeChanged(adapterPosition, posts.size());
                }
            }).addOnFailureListener(e -> Snackbar.make(holder.profileImage, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show());
        }
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PostViewHolder(LayoutInflater.from(context).inflate(R.layout.home_card_post, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
    }

    class PostViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView nameText;
        private final AppCompatTextView descriptionText;
        private final AppCompatTextView timeText;
        private final AppCompatImageView postImage;
        private final CircleImageView profileImage;

        PostViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.userName);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            timeText = itemView.findViewById(R.id.timePosted);
            postImage = itemView.findViewById(R.id.postImage);
            profileImage = itemView.findViewById(R.id.ivUserProfile);
        }

        void bindPost(String id, String uid, String name, String description, String time, String image, String imageThumbnail, String postImageURL, String postImageThumbnailURL, int pos) {

            // Binds nothing once the adapter is detached or has no context, leaving the
            // placeholder content in place.
            if (detached || context == null) return;

            // Caches the author details on the post, with the regular flag always false here, so
            // the next bind takes the fast path in onBindViewHolder.
            posts.get(pos).setHelperClass(new HelperClass(name, image, imageThumbnail, time, false));
            nameText.setText(name);
            timeText.setText(time);
            descriptionText.setText(description);
            // Clears the rounded placeholder backgrounds that the loading state set.
            nameText.setBackground(null);
            timeText.setBackground(null);
            descriptionText.setBackground(null);
            // Makes web addresses, emails and phone numbers in the description clickable.
            Linkify.addLinks(descriptionText, Linkify.ALL);
            // Either picture URL is enough to start a load; the thumbnail request is shown until
            // the full picture arrives, with ic_user as placeholder, and any exception from
            // building the request is swallowed.
            if (image != null || imageThumbnail != null) {
                try {
                    GlideHelper.getGlideRequestManager(context).load(image).thumbnail(GlideHelper.getGlideRequestManager(context).load(imageThumbnail)).placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(profileImage);
                } catch (Exception ignored) {
                }
            } else
                profileImage.setImageResource(R.drawable.ic_user);

            // Checks detached again so the post image is not loaded after the adapter has left its
            // list.
            if (detached) return;

            // The post image is shown only when the post has a full or thumbnail URL; otherwise
            // its view is removed from the layout.
            if (postImageURL != null || postImageThumbnailURL != null) {
                try {
                    postImage.setVisibility(View.VISIBLE);
                    GlideHelper.getGlideRequestManager(context).load(postImageURL).placeholder(R.drawable.app_banner).thumbnail(GlideHelper.getGlideRequestManager(context).load(postImageThumbnailURL)).diskCacheStrategy(DiskCacheStrategy.DATA).into(postImage);
                } catch (Exception ignored) {
                }
            } else
                postImage.setVisibility(View.GONE);

            // The listener is replaced on each bind. Taps on posts without an image do nothing;
            // other taps pass the post ID, uid, URLs, time, description and author details to the
            // full view.
            itemView.setOnClickListener(v -> {
                if (postImageURL != null || postImageThumbnailURL != null) {
                    context.startActivity(new Intent(context, FullPostViewActivity.class).putExtra(context.getString(R.string.uid), uid).putExtra(context.getString(R.string.image), postImageURL).putExtra(context.getString(R.string.time), time).putExtra(context.getString(R.string.description), description).putExtra(context.getString(R.string.thumbnail), postImageThumbnailURL).putExtra(context.getString(R.string.userImage), image).putExtra(context.getString(R.string.sample_name), name).putExtra(context.getString(R.string.itemId), id));
                }
            });
        }
    }
}
