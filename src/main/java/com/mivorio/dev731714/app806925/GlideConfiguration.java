package com.mivorio.dev731714.app806925;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours 32-bit pixels over 16-bit RGB_565, costing more memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
