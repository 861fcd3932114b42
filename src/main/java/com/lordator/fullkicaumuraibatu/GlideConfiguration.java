/*
 * Configures Glide when it loads this module: decoded images prefer the full 32-bit ARGB_8888
 * format, and no extra components are registered.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(final Context context, final GlideBuilder builder) {
        // use ARGB_8888 as the preferred decode format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(final Context context, final Glide glide) {
    }
}
