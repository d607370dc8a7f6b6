/*
 * Shows a list of channels as cards, each with a cover image, title and description, plus view and
 * comment counts kept live from Firestore. onBindViewHolder resets a card and hands the channel's
 * fields to the holder's bindChannel. bindChannel loads the cover, wires a tap to both the
 * PostSubmitListener and a view-count increment, and attaches two snapshot listeners that drive
 * setViewCount and setCommentCount. On every third position, when the campaign flags allow it,
 * loadBanner reads the next entry from the campaign banner JSON, and the adapter-wide bannerIndex
 * makes successive banner slots rotate through that list.
 */
package com.miviren.live.football.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.miviren.live.football.R;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.utils.NumberFormatter;
import com.miviren.live.football.utils.PostSubmitListener;
import com.miviren.live.football.utils.GlideHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private final Context context;
    private final PostSubmitListener listener;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Backing list held as passed in, not copied; bindChannel also stores each channel's listener
     * registrations back into its entries.
     */
    private final List<Channel> channels;
    /**
     * Starts false and is set only in onDetachedFromRecyclerView; nothing in this adapter sets it
     * back.
     */
    private boolean detached;
    private final NumberFormatter numberFormatter = new NumberFormatter();

    /**
     * Last banner read by loadBanner, both null until a read succeeds; a parse failure leaves any
     * field not yet reassigned at its earlier value.
     */
    private String bannerUrl, redirectUrl;
    /**
     * Position in the banner array of the next banner to show; it is shared by all cards and moves
     * only after a banner is actually shown, so it counts banner slots across the whole list.
     */
    private int bannerIndex;

    public ChannelAdapter(PostSubmitListener listener, List<Channel> channels, Context context) {
        this.listener = listener;
        this.channels = channels;
        this.context = context;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.channel_card, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        // Uses the holder's current adapter position rather than the argument, and skips a holder
        // that is no longer tied to an item.
        final int index = holder.getAdapterPosition();
        if (index == RecyclerView.NO_POSITION) {
            return;
        }

        // Resets the card before bindChannel fills it; bindChannel makes the detail area visible
        // again in the same call, while the cover image may load later.
        holder.detailLayout.setVisibility(View.INVISIBLE);
        holder.previewImage.setImageResource(R.drawable.app_icon);
        holder.bindChannel(channels.get(index).getTitle(),
                channels.get(index).getDescription(),
                channels.get(index).getCoverPhoto(),
                channels.get(index).getUrl(), index);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        detached = true;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Plays a 700 ms bounce on the view; each count update from a snapshot listener triggers one.
     */
    private void bounce(View view) {
        int duration = 700;
        YoYo.with(Techniques.Bounce)
                .duration(duration)
                .playOn(view);
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView titleText, viewsText, descriptionText, commentText;
        private final AppCompatImageView previewImage, bannerImage;
        private final LinearLayoutCompat detailLayout;
        /** The snapshot listeners this card added for the channel it showed last, kept on that channel too. */
        private final List<ListenerRegistration> registrations = new ArrayList<>();

        ChannelViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.videoName);
            viewsText = itemView.findViewById(R.id.viewsTxt);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            commentText = itemView.findViewById(R.id.commentTxt);
            previewImage = itemView.findViewById(R.id.previewImage);
            bannerImage = itemView.findViewById(R.id.banner_image);
            detailLayout = itemView.findViewById(R.id.linearDetail);
        }

        @SuppressLint("SetTextI18n")
        void setCommentCount(int commentCount) {
            // Called with the comments subcollection size on every snapshot, so each added or
            // removed comment rewrites and bounces this text.
            commentText.setText(" " + numberFormatter.formatCompact(commentCount) + " Komentar");
            bounce(commentText);
        }

        void bindChannel(String title, String description, String coverPhoto, final String url,
                         final int position) {
            // A null cover falls back to the launcher icon; otherwise Glide shows the banner
            // placeholder, caches the fetched data on disk, and both listener callbacks return
            // false so Glide handles success and failure itself.
            if (coverPhoto != null) {
                GlideHelper.getGlideRequestManager(context)
                        .load(coverPhoto)
                        .placeholder(R.drawable.app_banner)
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
                        .into(previewImage);
            } else {
                previewImage.setImageResource(R.mipmap.ic_launcher);
            }
            titleText.setText(title);
            descriptionText.setText(description);
            detailLayout.setVisibility(View.VISIBLE);

            // The tap reports title, url, the current count texts and position, then increments
            // views on the Channels document named by the title; merge mode creates the document
            // or field if absent, starting from 0, and keeps other fields.
            itemView.setOnClickListener(v -> {
                listener.submitPost(title, url,
                        viewsText.getText().toString(), commentText.getText().toString(),
                        position, false);

                final Map<String, Object> inc = new HashMap<>();
                inc.put(context.getString(R.string.views).toLowerCase(), FieldValue.increment(1L));
                firestore.collection(context.getString(R.string.Channels)).document(title).set(inc, SetOptions.merge());
            });

            // A rebound card first drops the listeners it added for the channel it showed before.
            for (ListenerRegistration registration : registrations) registration.remove();
            registrations.clear();
            // A missing document or views field shows 0; a present value is parsed from its string
            // form, e.g. a stored 1200 shows via setViewCount(1200). An error leaves the last
            // shown count.
            channels.get(position).viewsListener = firestore
                    .collection(context.getString(R.string.Channels))
                    .document(channels.get(position).getTitle())
                    .addSnapshotListener((documentSnapshot, error) -> {
                        if (error != null) {
                            return;
                        }
                        if (documentSnapshot != null && documentSnapshot.get(context.getString(R.string.views).toLowerCase()) != null) {
                            setViewCount(Integer.parseInt(String.valueOf(documentSnapshot
                                    .get(context.getString(R.string.views).toLowerCase()))));
                        } else {
                            setViewCount(0);
                        }
                    });
            registrations.add(channels.get(position).viewsListener);

            // Listens to the whole comments subcollection of the channel document; the count shown
            // is the snapshot's document count.
            channels.get(position).commentListener = firestore
                    .collection(context.getString(R.string.Channels))
                    .document(channels.get(position).getTitle())
                    .collection(context.getString(R.string.comments))
                    .addSnapshotListener((queryDocumentSnapshots, error1) -> {
                        if (error1 != null) {
                            return;
                        }
                        if (queryDocumentSnapshots != null) {
                            setCommentCount(queryDocumentSnapshots.size());
                        }
                    });
            registrations.add(channels.get(position).commentListener);

            // Banner slots are positions 0, 3, 6 and so on, and only while both campaign flags are
            // on.
            if (position % 3 == 0 && CampaignModel.isTARGET() && CampaignModel.isFetchAds()) {
                loadBanner();
                // With either value still null, no banner has been read yet and the banner view
                // keeps whatever visibility the card had.
                if (bannerUrl != null && redirectUrl != null) {
                    bannerImage.setVisibility(View.VISIBLE);

                    GlideHelper.getGlideRequestManager(context)
                            .load(bannerUrl)
                            .placeholder(R.drawable.app_logo)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(bannerImage);

                    // The tap opens this banner's redirect, not the one loaded last.
                    final String redirect = redirectUrl;
                    bannerImage.setOnClickListener(v -> {
                        // A bad link or no app to open it shows a Toast with the error message
                        // instead of ending the tap with an exception.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(redirect)));
                        } catch (Exception e) {
                            Toast.makeText(context, "Error : " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    // With two banners and slots bound in the order 0, 3, 6, they show banners 0,
                    // 1 and 0, since loadBanner wraps the index when it reaches 2.
                    bannerIndex++;
                }
            } else {
                // Hiding happens only while detached is false. After that, a recycled card keeps
                // its existing banner visibility.
                if (!detached) bannerImage.setVisibility(View.GONE);
            }
        }

        @SuppressLint("SetTextI18n")
        void setViewCount(int viewCount) {
            // Zero and one get " View", two and more " Views"; the count itself is compacted by
            // NumberFormatter.
            String durationText = viewCount > 1 & viewCount != 0 ? " Views" : " View";
            viewsText.setText(" " + numberFormatter.formatCompact(viewCount) + durationText);
            bounce(viewsText);
        }
    }

    private void loadBanner() {
        try {
            // Parses the whole banner list on each call; every entry needs "url" and "redirect"
            // strings. Bad JSON, a missing key or an empty array (index 0 out of range) throws
            // JSONException, which is printed, and the banner fields keep earlier values.
            JSONArray jsonArray = new JSONArray(CampaignModel.getBANNERS());
            if (bannerIndex == jsonArray.length()) bannerIndex = 0;
            JSONObject jsonObject = jsonArray.getJSONObject(bannerIndex);
            bannerUrl = jsonObject.getString("url");
            redirectUrl = jsonObject.getString("redirect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
