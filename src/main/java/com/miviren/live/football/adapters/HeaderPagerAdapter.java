/*
 * Pages a list of channels in a header ViewPager: each page shows a channel's title and cover
 * photo, and its watch button opens FullScreenPlayer. The player gets the full channel list, the
 * tapped position and a VAST link. That link is chosen once in the constructor when ads are
 * enabled and stays empty otherwise.
 */
package com.miviren.live.football.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.crashlytics.android.Crashlytics;
import com.miviren.live.football.R;
import com.miviren.live.football.activities.FullScreenPlayer;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.Channel;
import com.miviren.live.football.utils.GlideHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeaderPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<Channel> channels;
    /**
     * Stays empty when ads are off, the links are missing or empty, or parsing fails; it is still
     * passed to the player.
     */
    private String vastLink = "";

    public HeaderPagerAdapter(Context context, List<Channel> items) {
        this.context = context;
        channels = items;
        // One VAST entry is picked at random per adapter instance, and each entry needs a "url"
        // key. A missing or empty array is skipped: nextInt(0) throws IllegalArgumentException,
        // which the JSONException catch does not cover.
        if (CampaignModel.isFetchAds()) {
            try {
                if (CampaignModel.getVastLinks() == null) return;
                JSONArray array = new JSONArray(CampaignModel.getVastLinks());
                if (array.length() <= 0) return;
                Random random = new Random();
                JSONObject object = array.getJSONObject(random.nextInt(array.length()));
                // A chosen entry without a "url" key throws JSONException, so the link stays
                // empty.
                vastLink = object.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page view that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's key object is its own view.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.header_item, container, false);
        AppCompatTextView title = view.findViewById(R.id.titleHead);
        AppCompatImageView imageView = view.findViewById(R.id.imageHead);
        LinearLayoutCompat watchButton = view.findViewById(R.id.watchBtn);
        title.setText(channels.get(position).getTitle());
        // The cast needs the list's runtime class to implement Serializable, or a
        // ClassCastException is thrown.
        watchButton.setOnClickListener(l -> context.startActivity(new Intent(context, FullScreenPlayer.class)
                .putExtra(context.getString(R.string.project_id), vastLink).putExtra(context.getString(R.string.exo_item_list), (Serializable) channels)
                .putExtra(context.getString(R.string.itemId), position)));
        GlideHelper.getGlideRequestManager(context).load(channels.get(position).getCoverPhoto()).placeholder(R.drawable.app_banner).into(imageView);
        // The page must add its view to the container itself before returning it as the key.
        container.addView(view);
        return view;
    }
}
