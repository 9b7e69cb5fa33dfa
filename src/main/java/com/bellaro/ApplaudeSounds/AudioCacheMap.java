package com.bellaro.ApplaudeSounds;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries by key, a remote URL, in the order their files were downloaded. Every method
 * locks the map, since the service, CacheSyncTask and the saver's worker all reach it. It is what
 * AudioCacheSaver writes and AudioCacheLoader reads.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** Where every map keeps its files; AudioCacheService sets it in onCreate. */
    static String cacheDirectory = "";

    EvictionListener evictionListener;
    AudioCacheListener.StatusListener statusListener;

    private final int maxSize;
    private LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    /** Reads a map written by save from the app's private file fileName. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            map.items = (LinkedHashMap<String, CacheItem>) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void save(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(items);
        }
    }

    /** The entries of other replace this map's entries under the same keys. */
    synchronized void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            items.put(entry.getKey(), entry.getValue());
        }
        evict();
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    synchronized void setPosition(String key, int position) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.position = position;
        }
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The cache directory and the entry's file name, or null while it has no file name. */
    synchronized String getPath(String key) {
        String name = getFileName(key);
        return name != null ? new File(getCacheDirectory(), name).getPath() : null;
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.localPath : null;
    }

    String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A name unique to the key that keeps its extension, so players still know the type. For
     * example, "http://host/a/song.mp3" gives the key's hash in hex followed by ".mp3".
     */
    String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            if (name.indexOf(c) >= 0) end = Math.min(end, name.indexOf(c));
        }
        name = name.substring(0, end);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).toLowerCase(Locale.US) : "";
        return String.format(Locale.US, "%08x", key.hashCode()) + extension;
    }

    synchronized void setFileName(String key, String name) {
        item(key).localPath = name;
    }

    /** An entry that becomes downloaded moves to the end, as the newest file. */
    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.downloaded = downloaded;
        if (downloaded) {
            items.remove(key);
            items.put(key, item);
            evict();
        }
    }

    /** The entry itself, or an empty one that is not in the map. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Past maxSize downloaded files, the oldest ones are deleted and their entries dropped. */
    private void evict() {
        List<String> downloaded = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().downloaded) downloaded.add(entry.getKey());
        }
        for (int i = 0; i < downloaded.size() - maxSize; i++) {
            String key = downloaded.get(i);
            String path = getPath(key);
            boolean deleted = path != null && new File(path).delete();
            items.remove(key);
            if (evictionListener != null) {
                evictionListener.onEvicted(key, path, deleted);
            }
        }
    }
}
