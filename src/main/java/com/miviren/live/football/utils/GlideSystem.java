/*
 * An empty subclass of Glide's AppGlideModule that overrides none of its settings.
 */
package com.miviren.live.football.utils;

import com.bumptech.glide.module.AppGlideModule;

public class GlideSystem extends AppGlideModule {

}
