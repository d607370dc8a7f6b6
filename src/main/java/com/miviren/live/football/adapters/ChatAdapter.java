/*
 * Shows the chat messages of one channel, using an outgoing bubble for the signed-in user's own
 * messages and an incoming bubble for everyone else's. Outgoing bubbles are filled straight from
 * the message. Incoming bubbles need the sender's name, avatar and regular-user flag: a message
 * that already carries a HelperClass is bound from it, otherwise the sender's user document is
 * read and bindIncoming stores the result as that message's HelperClass, so later binds skip the
 * read. A missing user document deletes the message from the channel's comments. The detached flag
 * stops holders from writing to views once the adapter leaves its RecyclerView.
 */
package com.miviren.live.football.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.miviren.live.football.R;
import com.miviren.live.football.fragments.UserPostsFragment;
import com.miviren.live.football.models.Chat;
import com.miviren.live.football.models.HelperClass;
import com.miviren.live.football.utils.GlideHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held as passed in; bindIncoming writes HelperClass values back into its entries.
     */
    private final List<Chat> chats;
    /**
     * Document id under Channels whose comments subcollection holds these messages; used here only
     * to delete messages whose sender has no user document.
     */
    private final String channelId;
    /**
     * When true, incoming text is drawn white and tapping an avatar does nothing.
     */
    private final boolean readOnly;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final Context context;
    private boolean detached;

    public ChatAdapter(Context context, List<Chat> chats, String channelId, boolean readOnly) {
        this.readOnly = readOnly;
        this.context = context;
        this.chats = chats;
        this.channelId = channelId;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 (outgoing) only when someone is signed in and the message uid equals theirs; with
        // nobody signed in every message is type 1 (incoming). onCreateViewHolder maps these same
        // numbers to layouts.
        if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                chats.get(position).getUid().equals(FirebaseAuth.getInstance().getCurrentUser().getUid()))
            return 0;
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final int index = holder.getAdapterPosition();
        if (index == RecyclerView.NO_POSITION) return;

        if (holder instanceof OutgoingChatViewHolder) {
            OutgoingChatViewHolder viewHolder = (OutgoingChatViewHolder) holder;
            // TimeAgo text is recased to one leading capital, e.g. "about an hour ago" becomes
            // "About an hour ago".
            String formattedTime = TimeAgo.using(this.chats.get(index).getTime());
            viewHolder.bindOutgoing(
                    formattedTime.substring(0, 1).toUpperCase() + formattedTime.substring(1)
                            .toLowerCase(),
                    this.chats.get(index).getDescription()
            );
        } else {
            IncomingChatViewHolder viewHolder = (IncomingChatViewHolder) holder;
            // A HelperClass on the message means its sender was already resolved, so no read is
            // needed.
            if (this.chats.get(index).getHelperClass() != null) {
                viewHolder.bindIncoming(this.chats.get(index).getUid(),
                        this.chats.get(index).getHelperClass().getName(),
                        this.chats.get(index).getDescription(),
                        this.chats.get(index).getHelperClass().getFormattedTime(),
                        this.chats.get(index).getHelperClass().getImage(),
                        this.chats.get(index).getHelperClass().getThumbnail(),
                        this.chats.get(index).getHelperClass().getRegular(), index
                );
            } else {
                // Placeholder text while the user document is read; avatar, badge and time keep
                // what the recycled holder last showed until bindIncoming runs.
                viewHolder.userName.setText(context.getResources().getString(R.string.fetch));
                viewHolder.descriptionText
                        .setText(context.getResources().getString(R.string.fetch));
                // The message this read is for: when it returns, the holder may show it at another
                // position (a newer message came in), or show another message.
                final Chat chat = this.chats.get(index);
                // Each bind of an unresolved message starts its own read, so a holder bound
                // several times can have several reads in flight; the check in the callback
                // discards results for a message the holder no longer shows.
                firestore
                        .collection(context.getString(R.string.users))
                        .document(this.chats.get(index).getUid())
                        .get()
                        .addOnSuccessListener(task -> {
                            if (task.exists()) {
                                // A holder rebound to another message meanwhile is left to that bind.
                                final int current = viewHolder.getAdapterPosition();
                                if (current == RecyclerView.NO_POSITION || this.chats.get(current) != chat) return;
                                try {
                                    String formattedTime = TimeAgo.using(chat.getTime());
                                    // The name joins the fname and lname fields with a space, e.g.
                                    // "Ana" and "Lee" give "Ana Lee". Passing current makes the
                                    // HelperClass land on the entry now at that position, which
                                    // the check above proved is this message.
                                    viewHolder.bindIncoming(chat.getUid(),
                                            task.getString(context.getResources()
                                                    .getString(R.string.fname)) + " "
                                                    + task.getString(context.getResources()
                                                    .getString(R.string.lname)),
                                            this.chats.get(viewHolder.getAdapterPosition()).getDescription(),
                                            formattedTime.substring(0, 1).toUpperCase()
                                                    + formattedTime.substring(1).toLowerCase(), task
                                                    .getString(context.getResources()
                                                            .getString(R.string.image)), task
                                                    .getString(context
                                                            .getResources()
                                                            .getString(R.string.thumbnail)), task
                                                    .getBoolean(context.getResources()
                                                            .getString(R.string.isRegularUser)),
                                            current
                                    );
                                } catch (Exception e) {
                                    // Any exception while binding, such as a field stored with an
                                    // unexpected type, is logged to Crashlytics and the bubble
                                    // keeps its placeholder text.
                                    com.crashlytics.android.Crashlytics.logException(e);
                                }
                            } else {
                                // No user document for the sender: the message is deleted from the
                                // channel's comments by its DocumentID, and the bubble keeps its
                                // placeholder text.
                                firestore
                                        .collection(context.getString(R.string.Channels))
                                        .document(channelId)
                                        .collection(context.getString(R.string.comments))
                                        .document(chat.DocumentID)
                                        .delete();
                            }
                        })
                        .addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(),
                                Toast.LENGTH_SHORT).show());
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 from getItemViewType gets the outgoing layout; every other value gets the
        // incoming one.
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.outgoing_chat_bubble, parent, false);
            return new OutgoingChatViewHolder(view);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.incoming_chat_bubble, parent, false);
            return new IncomingChatViewHolder(view);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
    }

    class OutgoingChatViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView timeText, descriptionText;

        OutgoingChatViewHolder(View itemView) {
            super(itemView);

            timeText = itemView.findViewById(R.id.timeTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
        }

        @SuppressLint("SetTextI18n")
        void bindOutgoing(String formattedTime, String description) {
            // Views are filled only while detached is false and a context exists.
            if (!detached && context != null) {
                timeText.setText(formattedTime);
                descriptionText.setText(description);
                Linkify.addLinks(descriptionText, Linkify.ALL);
            }
        }
    }

    class IncomingChatViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView userName, timeText, descriptionText;
        private final CircleImageView profileImage, badgeImage;

        IncomingChatViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.ivUserProfile);
            badgeImage = itemView.findViewById(R.id.userBadge);
            userName = itemView.findViewById(R.id.userName);
            timeText = itemView.findViewById(R.id.timeTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
        }

        @SuppressLint("SetTextI18n")
        void bindIncoming(final String uid, String name, String description, String formattedTime,
                          String image, String thumbnail, Boolean isRegularUser, final int index) {
            // Nothing happens when detached, with no context, or when the regular-user flag is
            // absent; in the last case no HelperClass is cached, so the next bind reads the user
            // document again.
            if (!detached && context != null && isRegularUser != null) {
                // Caching lets onBindViewHolder take its direct path next time; the formatted time
                // is cached as text, so later binds show the time computed now.
                chats.get(index).setHelperClass(
                        new HelperClass(name, image, thumbnail, formattedTime, isRegularUser)
                );

                userName.setText(name);
                timeText.setText("\u2022 " + formattedTime);
                descriptionText.setText(description);

                // Only ever sets white; readOnly is fixed for the adapter, so every incoming
                // holder of one adapter gets the same colors.
                if (readOnly) {
                    userName.setTextColor(Color.WHITE);
                    timeText.setTextColor(Color.WHITE);
                    descriptionText.setTextColor(Color.WHITE);
                }

                Linkify.addLinks(descriptionText, Linkify.ALL);

                // The default user icon is used only when both URLs are null; otherwise the full
                // image loads with the thumbnail as a preview request, and both listener callbacks
                // return false so Glide handles the result itself.
                if (image == null && thumbnail == null) {
                    profileImage.setImageResource(R.drawable.ic_user);
                } else {
                    GlideHelper.getGlideRequestManager(context)
                            .load(image)
                            .thumbnail(GlideHelper.getGlideRequestManager(context).load(thumbnail))
                            .placeholder(R.drawable.ic_user)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model,
                                                 Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model,
                                                 Target<Drawable> target,
                                                 com.bumptech.glide.load.DataSource dataSource,
                                                 boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(profileImage);
                }

                // The badge marks senders whose regular-user flag is false.
                if (!isRegularUser) badgeImage.setVisibility(View.VISIBLE);
                else badgeImage.setVisibility(View.GONE);

                // Shows a UserPostsFragment under the tag "Profile" with the sender's uid as
                // argument; the cast needs the adapter's context to be an AppCompatActivity.
                profileImage.setOnClickListener(view -> {
                    if (readOnly) return;

                    Bundle bundle = new Bundle();
                    bundle.putString(context.getString(R.string.uid), uid);
                    UserPostsFragment fragment = new UserPostsFragment();
                    fragment.setArguments(bundle);
                    fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "Profile");
                });
            }
        }
    }
}
