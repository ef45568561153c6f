package com.mivorio.dev455392.app803231;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888 for higher quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
