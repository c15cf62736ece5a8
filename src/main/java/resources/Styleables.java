package resources;

import com.mivorio.dev137436.app216468.R;

/**
 * Attribute arrays of the app's custom views; index 0 of each is the attribute its view reads.
 */
public final class Styleables {
    public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
    public static final int[] SlidingPanel = { R.attr.animationDuration };
    public static final int[] TintableImageView = { R.attr.tint };
}
