/*
 * Reports network state from the ConnectivityManager's active network. setContext must be called
 * first; until then every query finds no context and answers false. Each query reads the active
 * network afresh, so answers follow connectivity changes without any listener.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection, and whether it is Wi-Fi. It asks the
 * ConnectivityManager through the application context it was given once with
 * {@link #setContext(Context)}; without one it reports no connection.
 */
public final class ConnectivityChecker {

    private static Context appContext;

    private ConnectivityChecker() {}

    /**
     * Gives the checker a context to reach the ConnectivityManager; the application context is
     * kept, so no activity or service is held.
     */
    public static void setContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            // The given context is kept only if it returns no application context. A null argument
            // leaves any earlier context in place.
            appContext = (app != null) ? app : context;
        }
    }

    // The active network, or null when there is none (or no context yet).
    private static NetworkInfo getActiveNetworkInfo() {
        if (appContext == null) return null;
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * @return true if a network connection is up
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true if the connection that is up is Wi-Fi
     */
    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // A connection over another transport, such as mobile data, makes this false while
        // isAvailable stays true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
