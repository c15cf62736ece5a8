package com.mivorio.dev137436.app216468;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader: an ad network is not rebuilt here, so no ad is loaded and
 * the ad slot stays hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdSlots slot) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resetAdState() {
    }
}
