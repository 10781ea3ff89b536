package com.draranix.djdamonvacationempero;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. Its callers hold no Context, so the running application's is used.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no ConnectivityManager or no active network both count as offline.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // The network must be connected, not merely connecting.
        return info != null && info.isConnected();
    }
}
