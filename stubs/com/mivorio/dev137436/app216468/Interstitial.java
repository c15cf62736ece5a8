package com.mivorio.dev137436.app216468;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: an ad network is not rebuilt here. Its ad is empty,
 * shown and finished at once, so the pending action runs at the moment adState names.
 */
class Interstitial extends InterstitialHelperBase {
    static int adState = ActionTiming.AFTER_SHOW;

    @Override
    protected int getAdState() {
        return adState;
    }

    @Override
    protected boolean canShowAd() {
        return enabled;
    }

    @Override
    protected boolean isAdReady(Activity activity) {
        return true;
    }

    @Override
    protected boolean showAd(Activity activity) {
        if (!canShowAd() || !isAdReady(activity)) {
            return false;
        }
        onAdShown(activity);
        finishAdFlow();
        return true;
    }
}
