/*
 * A Glide listener with no effect: both callbacks return false, so Glide applies results and
 * failures itself.
 */
package com.miviren.live.football.adapters;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ViewHolderImageListener implements RequestListener<Drawable> {

    /**
     * Takes the user header holder but keeps no reference to it, so one instance holds no state.
     */
    ViewHolderImageListener(PostFeedAdapter.UserHeaderViewHolder userHeaderViewHolder) {
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }
}
