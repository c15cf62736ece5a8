package com.mivorio.dev137436.app216468;

import android.app.Application;

/**
 * The app's process-wide state: the context that static helpers reach, and the interstitial
 * helper's receiver, registered while the app runs.
 */
public class MivorioApplication extends Application {
    static MivorioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        InterstitialHelperBase.registerReceiver(this);
    }

    @Override
    public void onTerminate() {
        InterstitialHelperBase.unregisterReceiver(this);
        super.onTerminate();
    }
}
