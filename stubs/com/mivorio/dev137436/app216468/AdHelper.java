package com.mivorio.dev137436.app216468;

import android.app.Activity;

/**
 * Stand-in for the ad network's lifecycle helper: an ad network is not rebuilt here.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void onActivityStop(Activity activity) {
    }
}
