package com.bellaro.ApplaudeSounds;

/** A stream server's status. */
class StreamInfo {

    /** Compared by identity: the screen's sign for "no status to show". */
    private static final StreamInfo EMPTY = new StreamInfo();

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
