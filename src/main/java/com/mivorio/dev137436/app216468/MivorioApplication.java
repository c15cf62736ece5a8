package com.mivorio.dev137436.app216468;

import android.app.Application;

/**
 * The app's process-wide state: the context that static helpers reach.
 */
public class MivorioApplication extends Application {
    static MivorioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
