/*
 * Lists the users who reacted to something; each reaction's DocumentID is also the reacting user's
 * ID. Rows with cached user details in a HelperClass bind at once. Other rows shimmer with sample
 * text while the user document is fetched, then bind and cache the details. If the user document
 * is gone, the reaction document is deleted from the collection given to the constructor. A
 * non-regular user gets a badge, and tapping a profile picture opens that user's posts in a dialog
 * fragment.
 */
package com.miviren.live.football.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.R;
import com.miviren.live.football.fragments.UserPostsFragment;
import com.miviren.live.football.models.HelperClass;
import com.miviren.live.football.models.Reaction;
import com.miviren.live.football.utils.GlideHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.List;

public class ReactionAdapter extends RecyclerView.Adapter<ReactionAdapter.ReactionViewHolder> {

    private final Context context;
    /**
     * Name of the Firestore collection that holds these reactions; it is used only to delete
     * reactions whose user no longer exists.
     */
    private final String listCollection;
    private final List<Reaction> reactions;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private boolean detached;

    public ReactionAdapter(Context context, List<Reaction> reactions, String collection) {
        this.context = context;
        listCollection = collection;
        this.reactions = reactions;
    }

    @Override
    public void onBindViewHolder(ReactionViewHolder holder, int i) {

        // The live adapter position is captured for the async callback and rechecked there.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;

        // Fast path: cached name, time, pictures and regular flag, with no network call.
        if (reactions.get(position).getHelperClass() != null) {
            holder.bindReaction(reactions.get(position).DocumentID, reactions.get(position).getHelperClass().getName(), reactions.get(position).getHelperClass().getFormattedTime(), reactions.get(position).getHelperClass().getImage(), reactions.get(position).getHelperClass().getThumbnail(), reactions.get(position).getHelperClass().getRegular(), position);
        } else {
            // Loading state: shimmer runs and sample texts sit on rounded backgrounds until
            // bindReaction succeeds.
            holder.shimmerLayout.startShimmerAnimation();
            holder.teamNameText.setText(context.getResources().getString(R.string.sample_name));
            holder.timeText.setText(context.getResources().getString(R.string.sample_time));
            holder.teamNameText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            holder.timeText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            // The reaction's own document ID is used as the user ID for the lookup; a failed
            // lookup only shows a short Toast, and the row keeps shimmering.
            db.collection(context.getString(R.string.users)).document(reactions.get(position).DocumentID).get().addOnSuccessListener(documentSnapshot -> {
                // A holder rebound or moved meanwhile is left to its next bind.
                if (holder.getAdapterPosition() != position) return;
                if (documentSnapshot.exists()) {
                    // Relative time is capitalised the same way as posts, for example "Three days
                    // ago"; the text must not be empty.
                    String formattedTime = TimeAgo.using(reactions.get(position).getTime());
                    // If the isRegularUser field is missing, getBoolean yields null and
                    // bindReaction returns at once, so the row keeps shimmering and nothing is
                    // cached, which means the next bind fetches again.
                    holder.bindReaction(reactions.get(position).DocumentID, documentSnapshot.getString(context.getResources().getString(R.string.fname)) + " " + documentSnapshot.getString(context.getResources().getString(R.string.lname)), formattedTime.substring(0, 1).toUpperCase() + formattedTime.substring(1).toLowerCase(), documentSnapshot.getString(context.getResources().getString(R.string.image)), documentSnapshot.getString(context.getResources().getString(R.string.thumbnail)), documentSnapshot.getBoolean(context.getResources().getString(R.string.isRegularUser)), position);
                } else {
                    // Only the remote reaction document is deleted; the local list is not changed,
                    // so the row stays in its loading state until the list is reloaded.
                    db.collection(listCollection).document(reactions.get(position).DocumentID).delete();
                }
            }).addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public ReactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ReactionViewHolder(LayoutInflater.from(context).inflate(R.layout.user_card, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return reactions.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
    }

    class ReactionViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView timeText;
        private final AppCompatTextView teamNameText;
        private final CircleImageView profileImage;
        private final CircleImageView badgeImage;
        private final ShimmerLayout shimmerLayout;

        ReactionViewHolder(View itemView) {
            super(itemView);
            shimmerLayout = itemView.findViewById(R.id.shimmer_layout);
            profileImage = itemView.findViewById(R.id.ivUserProfile);
            badgeImage = itemView.findViewById(R.id.userBadge);
            teamNameText = itemView.findViewById(R.id.teamName);
            timeText = itemView.findViewById(R.id.timeTxt);
        }

        void bindReaction(String itemId, String name, String time, String userImageURL, String userImageThumbnailURL, Boolean isRegular, int position) {

            if (detached || context == null) return;
            // A null regular flag stops the bind before anything is cached or the shimmer is
            // stopped.
            if (isRegular == null) return;

            // Caches the details so later binds of this position skip the Firestore lookup.
            reactions.get(position).setHelperClass(new HelperClass(name, userImageURL, userImageThumbnailURL, time, isRegular));
            teamNameText.setText(name);
            timeText.setText(time);
            teamNameText.setBackground(null);
            timeText.setBackground(null);

            // Either picture URL starts a load that shows the thumbnail first and ic_user as
            // placeholder; with neither URL the default icon is set directly.
            if (userImageURL != null || userImageThumbnailURL != null)
                GlideHelper.getGlideRequestManager(context).load(userImageURL).thumbnail(GlideHelper.getGlideRequestManager(context).load(userImageThumbnailURL)).placeholder(R.drawable.ic_user).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(profileImage);
            else
                profileImage.setImageResource(R.drawable.ic_user);
            // The badge marks users who are not regular users, and it is hidden for regular ones.
            if (!isRegular) {
                badgeImage.setVisibility(View.VISIBLE);
            } else
                badgeImage.setVisibility(View.GONE);

            // Opens the user's posts as a dialog tagged "Profile", passing the ID as the uid
            // argument; the context must be an AppCompatActivity for the cast to succeed.
            profileImage.setOnClickListener(v -> {

                Bundle bundle = new Bundle();
                bundle.putString(context.getString(R.string.uid), itemId);

                UserPostsFragment fragment = new UserPostsFragment();
                fragment.setArguments(bundle);
                fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "Profile");

            });
            // The shimmer stops only at the end of a full bind, so every early return leaves it
            // running.
            shimmerLayout.stopShimmerAnimation();
        }
    }
}
