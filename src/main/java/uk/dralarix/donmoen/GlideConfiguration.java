package uk.dralarix.donmoen;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours full 32-bit colour over the smaller 16-bit format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
