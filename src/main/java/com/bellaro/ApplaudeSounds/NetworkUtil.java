package com.bellaro.ApplaudeSounds;

/** The device's connectivity. */
final class NetworkUtil {

    private NetworkUtil() {
    }

    static boolean isOnline() { throw new UnsupportedOperationException("Not written yet"); }

    static boolean isDownloadAllowed() { throw new UnsupportedOperationException("Not written yet"); }
}
