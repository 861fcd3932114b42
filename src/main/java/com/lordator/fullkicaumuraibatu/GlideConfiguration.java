package com.lordator.fullkicaumuraibatu;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Only the decode format is set here; every other builder setting is left unchanged.
     */
    @Override
    public final void a(final GlideBuilder builder) {
        // use ARGB_8888 as the preferred decode format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
