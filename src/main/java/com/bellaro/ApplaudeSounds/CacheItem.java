package com.bellaro.ApplaudeSounds;

import java.io.Serializable;

/**
 * What the audio cache keeps for one remote track. The map writes its entries to its cache file
 * as they are, so every field is saved.
 */
public class CacheItem implements Serializable {

    /** One status per entry: its download's, or its play state's. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean downloaded;
    Status status = Status.NONE;
    // The file name in the cache directory; AudioCacheService.getCacheFilePath makes it absolute.
    String localPath;
    int progress;
    // The stored playback position, in milliseconds.
    int position;

    /** A fresh entry each time, so a caller that changes it changes no one else's. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
