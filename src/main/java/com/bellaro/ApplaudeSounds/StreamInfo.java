package com.bellaro.ApplaudeSounds;

/** A stream server's status. */
class StreamInfo {

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static StreamInfo empty() { throw new UnsupportedOperationException("Not written yet"); }

    String getSongTitle() { throw new UnsupportedOperationException("Not written yet"); }
}
