/*
 * Glide module that makes Glide decode images in ARGB_8888 rather than its default format.
 */
package com.mivorio.dev455392.app803231;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888 for higher quality.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Glide's default components are kept, as none are registered here.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
