package com.bellaro.ApplaudeSounds;

/** Receives a track's info on the UI thread; null when the file has none. */
interface TrackInfoCallback {
    void onInfoLoaded(TrackInfo info);
}
