/*
 * Reports whether the active network is connected; no active network counts as unavailable. Needs
 * MivorioApplication.instance to be set.
 */
package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
