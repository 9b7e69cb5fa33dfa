package com.bellaro.ApplaudeSounds;

/** The audio cache, as its listeners see it. */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
