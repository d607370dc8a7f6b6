/*
 * Both methods fetch Glide's request manager for a context or activity and cast it to
 * GlideRequestManager. The cast holds only when Glide hands back that subclass; otherwise it
 * throws ClassCastException.
 */
package com.miviren.live.football.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    /**
     * Return corresponding glide request manager
     */
    @NonNull
    public static GlideRequestManager getGlideRequestManager(@NonNull Context context) {
        return (GlideRequestManager) Glide.with(context);
    }

    @NonNull
    public static GlideRequestManager getGlideRequestManagerForHost(@NonNull FragmentActivity host) {
        return (GlideRequestManager) Glide.with(host);
    }

}
