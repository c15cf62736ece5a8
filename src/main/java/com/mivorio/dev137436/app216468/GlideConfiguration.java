package com.mivorio.dev137436.app216468;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 builder) {
    // Glide is told to prefer ARGB_8888 bitmaps, four bytes per pixel.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
