package com.bellaro.ApplaudeSounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity. */
final class NetworkUtil {

    /**
     * The application context the checks read the device through. AudioCacheService sets it in
     * onCreate, which runs before any caller.
     */
    static Context context;

    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads are allowed while the device is online. */
    static boolean isDownloadAllowed() {
        return isOnline();
    }
}
