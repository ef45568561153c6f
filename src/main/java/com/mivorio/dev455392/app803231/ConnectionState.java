package com.mivorio.dev455392.app803231;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, as the system's ConnectivityManager reports it. The app hands
 * it the application context when a screen or the cache service starts.
 */
final class ConnectionState {
    private static Context context;

    private ConnectionState() {
    }

    static void init(Context ctx) {
        // The application context is kept so the static field holds no screen alive.
        context = ctx.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // Before init, every check reports no network.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as disconnected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True while any network is connected.
     */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while the connected network is Wi-Fi.
     */
    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True while queued downloads may start: a network is connected.
     */
    static boolean isDownloadAllowed() {
        // Any connection counts, Wi-Fi or mobile.
        return isAvailable();
    }
}
