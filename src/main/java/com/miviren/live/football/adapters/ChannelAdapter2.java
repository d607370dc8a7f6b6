/*
 * Shows channels as cards in a RecyclerView. Tapping a card either marks it as the current channel
 * in place or opens FullScreenPlayer with the whole list. The constructor picks one VAST URL once,
 * and every launch from this adapter passes that same URL. Every accepted tap also adds one to a
 * views counter in Firestore under the channel's title. Two fields are shared between the adapter
 * and its holders: selectedPosition, which decides the "Currently Watching" prefix and blocks
 * repeat taps, and detached, which stops image loads once the list is gone.
 */
package com.miviren.live.football.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.miviren.live.football.R;
import com.miviren.live.football.activities.FullScreenPlayer;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.models.LastSelectedChannel;
import com.miviren.live.football.utils.GlideHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class ChannelAdapter2 extends RecyclerView.Adapter<ChannelAdapter2.ChannelViewHolder> {

    private final List<Channel> channels;
    private final Context context;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final boolean inlineSelect;
    /**
     * Index of the current channel, or -1 for none; it is changed only by inline selection in the
     * click handler.
     */
    private int selectedPosition;
    private boolean detached;
    /**
     * Starts empty and stays empty when ads are off, when there are no links or when parsing
     * fails, yet it is still passed to the player as an extra.
     */
    private String vastUrl = "";

    public ChannelAdapter2(List<Channel> channels, Context context, int selectedPosition, boolean inlineSelect) {
        this.selectedPosition = selectedPosition;
        this.channels = channels;
        this.inlineSelect = inlineSelect;
        this.context = context;

        // Pick one of the configured VAST tag URLs at random
        if (CampaignModel.isFetchAds())
            try {
                // Without links, none configured or none parsed, the URL stays empty.
                if (CampaignModel.getVastLinks() == null) return;
                JSONArray vastLinks = new JSONArray(CampaignModel.getVastLinks());
                if (vastLinks.length() <= 0) return;
                Random rand = new Random();
                // nextInt(n) returns 0 to n-1, so with 3 links the index is 0, 1 or 2 with equal
                // chance; the early return above keeps n from being 0, where nextInt would throw.
                int vastCount = rand.nextInt(vastLinks.length());
                vastUrl = vastLinks.getJSONObject(vastCount).getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        // Reads the holder's live adapter position instead of the parameter, and skips binding
        // while the holder has no position, for example during removal.
        final int pos = holder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        // Resets a recycled view to the fetch text and the banner first, so a holder reused from
        // another channel never shows stale content before bindChannel runs.
        holder.titleText.setText(context.getString(R.string.fetch));
        holder.previewImage.setImageResource(R.drawable.app_banner);
        // Example: with selectedPosition 2, pos 2 and inlineSelect true, the title becomes
        // "Currently Watching " plus the channel title; at any other position, or when
        // inlineSelect is false, the plain title is used.
        final String title = selectedPosition != -1 && (selectedPosition) == pos && inlineSelect ? "Currently Watching " + channels.get(pos).getTitle() : channels.get(pos).getTitle();
        // A channel whose isFull is 0 is hidden by collapsing its card to zero size instead of
        // being removed from the list, so positions and the count stay equal to the list.
        if (channels.get(pos).getIsFull() == 0) {
            holder.parentCard.setVisibility(View.GONE);
            holder.parentCard.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        } else {
            holder.parentCard.setVisibility(View.VISIBLE);
            // The normal width and height are set again on every visible bind because a recycled
            // holder may still carry the zero-size params left by a hidden channel.
            final FrameLayout.LayoutParams cardViewParams = new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.cardWidth), FrameLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not density-scaled.
            cardViewParams.setMargins(5, 5, 5, 5);
            holder.parentCard.setLayoutParams(cardViewParams);
        }
        holder.bindChannel(title, channels.get(pos).getCoverPhoto(), pos);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.home_card_channel, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Set once and never cleared, so after detaching, bindChannel shows the launcher icon
        // instead of starting Glide loads.
        detached = true;
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatTextView titleText;
        private final AppCompatImageView previewImage;
        private final LinearLayoutCompat watchButton;
        private final CardView parentCard;

        ChannelViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.channelName);
            parentCard = itemView.findViewById(R.id.parentView);
            previewImage = itemView.findViewById(R.id.previewImage);
            watchButton = itemView.findViewById(R.id.watchBtn);
        }

        void bindChannel(String title, String image, final int position) {

            if (context == null) return;
            // Loads the cover through Glide with the banner as placeholder; a null cover, or a
            // detached adapter, falls back to the launcher icon.
            if (image != null && !detached)
                GlideHelper.getGlideRequestManager(context).load(image).placeholder(R.drawable.app_banner).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(previewImage);
            else
                previewImage.setImageResource(R.mipmap.ic_launcher);
            titleText.setText(title);

            watchButton.setOnClickListener(v -> {

                // Taps on the already selected position do nothing in either mode. Taps on a
                // collapsed card also do nothing, which covers clicks that reach a hidden row.
                if (position == selectedPosition || parentCard.getVisibility() == View.GONE)
                    return;

                if (inlineSelect) {
                    // The old row is notified before selectedPosition is replaced so it rebinds
                    // without the prefix; the new row is then notified so it gains the prefix, and
                    // the event tells listeners the new index.
                    ChannelAdapter2.this.notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                    ChannelAdapter2.this.notifyItemChanged(selectedPosition);
                    EventBus.getDefault().post(new LastSelectedChannel(selectedPosition));
                } else {
                    // Passes the VAST URL, the whole channel list and the tapped index; the list
                    // itself is cast to Serializable, so the list given to the constructor must be
                    // a serializable implementation.
                    context.startActivity(new Intent(context, FullScreenPlayer.class).putExtra(context.getString(R.string.project_id), vastUrl).putExtra(context.getString(R.string.exo_item_list), (Serializable) channels).putExtra(context.getString(R.string.itemId), position));
                }

                Map<String, Object> analyticsMap = new HashMap<>();
                // The field name is the lowercased views string, and FieldValue.increment adds 1
                // on the server, starting from 0 if the field is absent.
                analyticsMap.put(context.getString(R.string.views).toLowerCase(), FieldValue.increment(1L));

                // The document ID is the channel title, so channels with equal titles share one
                // counter; merge keeps the document's other fields and creates the document if it
                // is missing.
                db.collection(context.getString(R.string.Channels)).document(channels.get(position).getTitle()).set(analyticsMap, SetOptions.merge());

            });

            // Taps anywhere on the card go through the watch button's listener, so the same guards
            // and counter update apply.
            itemView.setOnClickListener(v -> watchButton.performClick());

        }
    }
}
