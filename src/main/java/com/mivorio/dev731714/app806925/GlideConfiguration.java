/*
 * Configures Glide to decode images preferring ARGB_8888, with eight bits per channel plus alpha,
 * and registers no extra components.
 */
package com.mivorio.dev731714.app806925;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no loaders are added.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
