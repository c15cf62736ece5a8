package com.mivorio.dev137436.app216468;

/**
 * When an interstitial runs the action it was handed: the ad states of InterstitialHelperBase.
 */
final class ActionTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_FINISH = 2;
    static final int ON_DISMISS = 3;

    private ActionTiming() {
    }
}
