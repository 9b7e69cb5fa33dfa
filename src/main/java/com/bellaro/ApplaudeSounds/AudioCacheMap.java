package com.bellaro.ApplaudeSounds;

/** The cache entries by key, a remote URL. */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    EvictionListener evictionListener;
    AudioCacheListener.StatusListener statusListener;

    AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
    }

    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("Not written yet"); }
    void setProgress(String key, int progress) { throw new UnsupportedOperationException("Not written yet"); }
    void setProgress(String key, int progress, CacheItem.DownloadStatus status) { throw new UnsupportedOperationException("Not written yet"); }
    void setStatus(String key, CacheItem.DownloadStatus status) { throw new UnsupportedOperationException("Not written yet"); }
    CacheItem.Status getStatus(String key) { throw new UnsupportedOperationException("Not written yet"); }
    boolean isCached(String key) { throw new UnsupportedOperationException("Not written yet"); }
    boolean hasItem(String key) { throw new UnsupportedOperationException("Not written yet"); }
    String getPath(String key) { throw new UnsupportedOperationException("Not written yet"); }
    String getFileName(String key) { throw new UnsupportedOperationException("Not written yet"); }
    String getCacheDirectory() { throw new UnsupportedOperationException("Not written yet"); }
    String createFileName(String key) { throw new UnsupportedOperationException("Not written yet"); }
    void setFileName(String key, String name) { throw new UnsupportedOperationException("Not written yet"); }
    void setDownloaded(String key, boolean downloaded) { throw new UnsupportedOperationException("Not written yet"); }
    CacheItem getItem(String key) { throw new UnsupportedOperationException("Not written yet"); }
}
