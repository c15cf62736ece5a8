/*
 * Base for interstitial ad helpers: showInterstitial stores a caller's action and runs it before
 * the ad, after it, or later from finishAdFlow or finishAdFlowOnDismiss, according to the
 * ActionTiming value that getAdState returns. Each path that runs the action also calls
 * AdLoader.resetAdState. Subclasses supply the ad checks and the display. Separately, static
 * members shared by all instances keep one receiver for audio service state changes, which stores
 * the current item on the first Paused broadcast after awaitingItem is set.
 */
package com.mivorio.dev137436.app216468;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private Runnable pendingAction;
    static boolean started;

    boolean enabled = true;

    static Context context;
    static AudioItem currentItem;
    static boolean awaitingItem;

    // Broadcast receiver for the audio service.

    private static AudioServiceReceiver receiver;

    // Captures the current audio item when playback is paused.
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev137436.app216468.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.STATE");

                    // valueOf throws if the STATE extra is missing or names no PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {

                        case Paused:
                            // One-shot: the flag is cleared after the capture, so later Paused
                            // broadcasts leave currentItem alone until it is set again.
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app216468.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    static void registerReceiver(Context context) {
        // The static null check keeps one registration however often this is called.
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev137436.app216468.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    protected abstract int getAdState();

    protected abstract boolean canShowAd();

    protected abstract boolean isAdReady(Activity activity);

    protected abstract boolean showAd(Activity activity);

    protected void onAdShown(Activity activity) {
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Example: BEFORE_SHOW runs the action before showAd, and if showAd then fails, the second
     * runPendingAction finds nothing left; ON_FINISH or ON_DISMISS with a successful show leaves
     * the action pending for the finish methods.
     */
    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        if (getAdState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdLoader.resetAdState();
        }

        boolean result = showAd(activity);
        if (!result || getAdState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdLoader.resetAdState();
        }

        return result;
    }

    protected final void finishAdFlow() {
        // Run the action when it waits for the ad flow to finish, then reset ad state.
        if (getAdState() == ActionTiming.ON_FINISH || getAdState() == ActionTiming.ON_DISMISS) {
            runPendingAction();
        }

        AdLoader.resetAdState();
    }

    protected final void finishAdFlowOnDismiss() {
        // Only runs the pending action when it waits for the ad to be dismissed.
        if (getAdState() == ActionTiming.ON_DISMISS) {
            runPendingAction();
        }

        AdLoader.resetAdState();
    }
}
