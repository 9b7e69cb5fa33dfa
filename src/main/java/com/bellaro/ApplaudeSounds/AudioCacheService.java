/*
 * Keeps one current AudioCacheMap (cache), named by currentFileName, plus a static registry of
 * named caches that the saver, loader and updater services fetch by name through getCache.
 * Requests arrive as onStartCommand actions or as direct calls from bound clients, and downloads
 * are handed to FileDownloader by intent. Four local-broadcast receivers registered in onCreate
 * turn worker results into item status changes, updates to the pending-key set and updates to the
 * activeDownloads counter that keeps the foreground notification up. The loadingFileName and
 * savingFileName guards allow one load and one save per name at a time, and a finished save starts
 * any queued load. Status changes stamp lastUseTime and confirmed saves stamp lastSaveTime;
 * comparing the two decides whether to save when downloads drain and in onDestroy, and onCreate
 * must run before any broadcasting method because it sets broadcastManager.
 */
package com.bellaro.ApplaudeSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that coordinates audio caching and downloading.
 */

@SuppressWarnings("unused")
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static registry of caches by file name, shared with the worker services that look caches up
     * by name. It stays null until the first registerCache call, so getCache returns null before
     * then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set only when the saver confirms a save for the name in savingFileName; hasUnsavedChanges
     * compares it with lastUseTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on each status change the cache reports and on each accepted load. Both times start
     * at 0, so nothing counts as unsaved until the first change.
     */
    private long lastUseTime;

    /**
     * Name of the load in progress, or empty. loadCache will not restart a name that is already
     * loading, and the loader receiver acts only on results for this name before clearing it.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, or empty. A second save of the same name is dropped while this
     * is set, and the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;

    /**
     * Number of downloads handed to FileDownloader and not yet finished. It rises in
     * startForegroundNotification and falls in the receivers, which clamp it at 0 and stop the
     * foreground notification on reaching it.
     */
    private int activeDownloads;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy. A null field therefore means the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and shared by every download, so text and progress set for one download stay on
     * it until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys handed to the downloader whose results have not arrived yet. The set is created on the
     * first add and reset to null whenever it empties, which is why every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheListener.StatusListener listener;

    /**
     * Name of the file the current cache belongs to, with empty meaning none. Downloads are tagged
     * with it, and the downloader receiver uses it to decide whether a result belongs to the
     * current cache.
     */
    String currentFileName = "";
    /**
     * Name of a load waiting for the current save to end, with empty meaning none. Each saver
     * result starts this load and clears it, and loadCache clears it when it starts that same name
     * itself.
     */
    private String queuedFileName = "";

    /**
     * Relays evictions as local broadcasts: DELETED when the file was removed, otherwise ERROR
     * with a message naming the path.
     */
    private AudioCacheMap.EvictionListener cacheListener = new AudioCacheMap.EvictionListener() {

        /**
         * Called by AudioCacheMap when the file of an item has been removed
         * from the cache.
         *
         * @param key          the cache key, a remote URL.
         * @param path         the local file path
         * @param deleted      true if file was successfully deleted
         */

        @Override
        public void onEvicted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // The unable_to_delete_file string is formatted with the path, so the message
                // names the file that stayed on disk.
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Handles every status change of the current cache. It first marks the cache as changed, then
     * sends STATUS_CHANGE, then forwards the change to the optional external listener.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {

        /**
         * Called by AudioCacheMap when the status of cache item has changed.
         *
         * @param key the cache key, a remote URL.
         * @param status the new download status
         */

        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time here is what makes hasUnsavedChanges true until the next confirmed
            // save.
            lastUseTime = System.currentTimeMillis();
            // The status travels as its enum constant name, so receivers compare strings such as
            // "READY" or "DOWNLOADING".
            broadcastManager.sendBroadcast(new Intent()
                .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.bellaro.ApplaudeSounds.extra.STATUS", status.name())
                .putExtra("com.bellaro.ApplaudeSounds.extra.FILE", key));
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Created when the service object is built, before onCreate. It has the eviction listener from
     * the start but gets its status listener only in onCreate, so onCreate normally keeps this
     * instance instead of replacing it.
     */
    AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), cacheListener);

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each call counts one more active download and posts the notification under the same fixed
     * id. Repeated calls replace the one foreground notification instead of adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Compares the two stamps. For example, lastUseTime 5000 and lastSaveTime 4000 gives true, and
     * a SAVED reply that sets lastSaveTime to the current time makes it false until the next
     * status change.
     */
    private boolean hasUnsavedChanges() {
        return lastUseTime > lastSaveTime;
    }

    /**
     * The builder uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps
     * frequent progress updates from alerting again, and setOngoing keeps the user from swiping
     * the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true)
                .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key that is already present has no effect, because the backing collection is a set.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null or empty names are ignored. A null cache removes the name instead of storing it,
     * because ConcurrentHashMap rejects null values, so registerCache(name, null) unregisters that
     * name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) cacheMaps.put(fileName, cache);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or for an unknown
     * name, and callers treat null as "not registered".
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Used for loader results flagged MERGE_AND_DELETE. It folds the service's current entries
     * into the cache registered under fileName, adopts that cache as current under
     * currentFileName, deletes the loaded file in the background, flags the name as not found and
     * drops it from the registry. It returns true only if a cache was registered under fileName,
     * and it does nothing for the current file's own name.
     */
    private static boolean mergeCache(final AudioCacheService service, final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentFileName)) {
            final AudioCacheMap intoCache = getCache(fileName);
            if (intoCache != null) {
                // The listeners move to the loaded cache first, so its later evictions and status
                // changes reach this service.
                intoCache.evictionListener = service.cacheListener;
                intoCache.statusListener = service.statusListener;
                // The identity check keeps a cache from being merged into itself when both
                // references point to the same object.
                if (intoCache != service.cache) {
                    if (service.cache != null) {
                        intoCache.mergeFrom(service.cache);
                    }
                }
                service.cache = intoCache;
                // Registering under the current name lets workers that look up currentFileName
                // find the merged cache.
                registerCache(service.currentFileName, service.cache);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loaded file is expected.
                final File file = service.getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                // Deletion runs through FileDeleter with the path passed to execute, and the
                // callback ignores the result.
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            // the result of deleting the merged file is ignored
                        }
                    }).execute(new String[] { path });
                }
                // Writes the not-found flag for the merged name, so isMarkedNotFound returns true
                // for it from now on.
                markNotFound(service, fileName);
                // Dropping the old name makes getCache(fileName) return null, so a repeated merge
                // of the same name returns false.
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the active-download count drains to zero and in onDestroy. It saves the current
     * cache under currentFileName only if something changed since the last confirmed save.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Reads the boolean "notfound_" + fileName from the private preferences file
     * "AudioCacheService", which is false when absent. The name must not be null because its
     * length is read first, and an empty name returns false.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Stores true under the same key that isMarkedNotFound reads. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }



    /**
     * Registers the cache under the name before starting the saver, because the saver fetches it
     * by name through getCache. A repeated call for the name already saving is dropped, and a call
     * for a different name replaces savingFileName, so the saver receiver then acts only on
     * results for the newer name.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent saveService = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                saveService.putExtra("com.bellaro.ApplaudeSounds.extra.FILENAME", fileName);
                savingFileName = fileName;
                // ContextCompat calls startForegroundService on API 26 and up and plain
                // startService below that, so the saver can start while the app is in the
                // background.
                ContextCompat.startForegroundService(this, saveService);
            }
        }
    }

    /**
     * Saves the current cache under any given name, which may differ from currentFileName.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * This setter and the ones below forward to the current cache and do nothing once onDestroy
     * has cleared it.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressAndStatus(String fromUri, int progress,
                                               CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Sent after a finished download, whether it landed in the current cache or went through the
     * updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", fromUri)
            .putExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH", toPath));
    }

    /**
     * If no cache is registered under the new id, a fresh empty cache is created, registered and
     * filled by an asynchronous load, and the loader receiver handles the result. If one is
     * registered, it gets this service's listeners and, when merge is set, the entries of the old
     * current cache. For example, switchCache("", false) finds nothing, and both registerCache and
     * loadCache ignore the empty name, so the result is a fresh unregistered cache and an empty
     * currentFileName.
     */
    final void switchCache(String newCacheId, boolean merge) {
        AudioCacheMap registeredCache = getCache(newCacheId);
        if (registeredCache == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), cacheListener);
            // The fresh cache gets its eviction listener through the constructor, so only the
            // status listener has to be attached here.
            cache.statusListener = statusListener;
            registerCache(newCacheId, cache);
            loadCache(newCacheId);
        } else {
            registeredCache.evictionListener = cacheListener;
            registeredCache.statusListener = statusListener;
            if (merge && cache != null) {
                if (registeredCache != cache) {
                    registeredCache.mergeFrom(cache);
                }
            }
            cache = registeredCache;
        }
        // The new name becomes current in both branches, so download results tagged with the old
        // name are treated as belonging to another file from here on.
        currentFileName = newCacheId;
    }

    /**
     * Returns true when the key is already pending, when the key is cached and its file exists
     * (then the status becomes READY and ALREADY_IN_CACHE is sent), or when the request was handed
     * to FileDownloader. It returns false for a null or empty URI, when there is no cache, or when
     * the device is offline and no cached copy was used. With overwrite set, the cached copy is
     * skipped and the file is always downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {

        // A repeated request for a key that is already in flight reports success without starting
        // a second download.
        if (isPendingDownload(fromUri)) return true;

        boolean handled = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                // A cache entry whose file has gone missing from disk falls through to a fresh
                // download.
                if ((new File(toPath)).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    handled = true;
                }
            }
            if (!handled) {
                // Offline with no usable cached copy, nothing is queued and the method returns
                // false.
                if (NetworkUtil.isOnline()) {
                    // Raised only for a request handed to the downloader, whose reply lowers it.
                    // The builder is shared and keeps earlier state, so the content text is reset
                    // before each new download.
                    startForegroundNotification(
                        getNotificationBuilder().setContentText("").build());
                    // The status is QUEUED before the downloader starts, so listeners see it ahead
                    // of any DOWNLOADING result.
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File directory = new File(cache.getCacheDirectory());
                    // mkdirs creates any missing parent folders and does nothing if the directory
                    // already exists.
                    directory.mkdirs();
                    // The cache generates the local name and records it for the key, so getPath at
                    // the TO_PATH extra resolves to the download target.
                    String toPath = cache.createFileName(fromUri);
                    cache.setFileName(fromUri, toPath);
                    Intent downloadService = new Intent(this, FileDownloader.class);
                    downloadService.putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", fromUri);
                    downloadService.putExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH", cache.getPath(fromUri));
                    downloadService.putExtra("com.bellaro.ApplaudeSounds.extra.ACCEPT_HEADER", "audio/*");
                    downloadService.putExtra("com.bellaro.ApplaudeSounds.extra.AUTOPLAY", autoplay);
                    // The tag with the current file name comes back in each downloader result and
                    // decides whether the result belongs to the current cache or must go to
                    // AudioCacheUpdater.
                    downloadService.putExtra("com.bellaro.ApplaudeSounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadService.putExtra("com.bellaro.ApplaudeSounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadService.putExtra("com.bellaro.ApplaudeSounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadService.putExtra("com.bellaro.ApplaudeSounds.extra.OVERWRITE", false);
                    // The downloader gets a list that names text/html as an unacceptable response
                    // type.
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadService.putStringArrayListExtra(
                        "com.bellaro.ApplaudeSounds.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(downloadService);
                    // The key becomes pending only after the downloader is started. A later
                    // download call for the same key then returns true at the pending check.
                    addPendingDownload(fromUri);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Returns an empty string when there is no current cache.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Starts AudioCacheLoader with a plain startService for the name, unless that name is already
     * loading. Null or empty names are ignored.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loadService = new Intent(this, AudioCacheLoader.class);
                loadService.putExtra("com.bellaro.ApplaudeSounds.extra.FILENAME", fileName);
                loadingFileName = fileName; // so we know in broadcast receiver
                startService(loadService);
                // Starting the queued name directly satisfies the queue, so the save receiver will
                // not start it a second time.
                if (fileName.equals(queuedFileName)) queuedFileName = "";
            }
        }
    }

    /**
     * Shared by the eviction listener and by deleteItem's deletion callback.
     */
    final void broadcastDeleted(final String key, final String path) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.DELETED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", key)
            .putExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH", path));
    }

    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra, so receivers of ERROR
     * cannot count on a message being present.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.bellaro.ApplaudeSounds.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.ERROR")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.bellaro.ApplaudeSounds.extra.ERROR_MESSAGE", errorMessage)
            .putExtra("com.bellaro.ApplaudeSounds.extra.FILE", fileName));
    }

    /**
     * Null-safe: returns false for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null &&
            pendingDownloads.contains(fromUri);
    }

    /**
     * A plain request: a cached copy is used if present, and there is no autoplay.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }
    /**
     * Works only while online and only for a key that is cached. If the file exists, it is deleted
     * in the background; on success the entry goes back to not-downloaded with status READY and
     * DELETED is sent, and on failure ERROR is sent. If the file is already gone, the same reset
     * happens at once with no broadcast. It returns true for any cached key, even one with an
     * empty path where nothing is done, and false otherwise.
     */
    public final boolean deleteItem(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkUtil.isOnline()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            (new FileDeleter(new FileDeleter.DeleteCallback() {
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        // The callback runs after deletion finishes and reads the
                                        // cache field at that moment, not the cache that was
                                        // current when the call was made.
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key,
                                            CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })).execute(new String[] { path });
                        } else {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no current cache.
     */
    public final CacheItem getItemInfo(String cacheKey) {
        return cache != null ? cache.getItem(cacheKey) : CacheItem.empty();
    }

    /** A cache item's local path as an absolute file path. */
    public final String getCacheFilePath(String path) {
        // Absolute paths are returned unchanged, and relative ones are joined to the cache
        // directory. For example, "a.mp3" with the directory "/x/audio_cache" becomes
        // "/x/audio_cache/a.mp3".
        File file = new File(path);
        return file.isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
    }

    /** Sets the stored playback position of an entry. */
    public final void setPosition(String uri, int position) {
        if (cache != null) {
            cache.setPosition(uri, position);
        }
    }

    /**
     * This query and the ones below answer false or an empty string when there is no current
     * cache.
     */
    public final boolean hasItem(String cacheKey) {
        return cache != null && cache.hasItem(cacheKey);
    }


    public final boolean isCached(String cacheKey) {
        return cache != null && cache.isCached(cacheKey);
    }

    public final String getItemPath(String cacheKey) {
        return cache != null ? cache.getPath(cacheKey) : "";
    }

    public final String getItemFileName(String cacheKey) {
        return cache != null ? cache.getFileName(cacheKey) : "";
    }

    /**
     * Both this and broadcastCancelled carry the cache file name as the FILENAME extra. The cancel
     * broadcast is used for both loader and saver cancellations.
     */
    final void broadcastLoaded(String cacheId) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.LOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.bellaro.ApplaudeSounds.extra.FILENAME", cacheId));
    }

    final void broadcastCancelled(String cacheId) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.CANCELLED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.bellaro.ApplaudeSounds.extra.FILENAME", cacheId));
    }

    /**
     * Tells listeners that no download was needed and gives them the existing local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.ALREADY_IN_CACHE")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", fromUri)
            .putExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH", toPath));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, so bound clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when new clients bind after
        // all earlier clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is set first, because the cache listeners and the receiver registrations below both
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The helpers without a context of their own read the device through this one.
        NetworkUtil.context = getApplicationContext();
        // A static field, so every AudioCacheMap in the process uses this directory under the
        // app's external files directory.
        AudioCacheMap.cacheDirectory = new File(getExternalFilesDir(null), "audio_cache").getPath();

        notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen and has no badge, lights or vibration, so progress updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The cache is replaced only when it is missing or is the shared EMPTY_CACHE placeholder.
        // Otherwise the instance built with the service is kept, and only its status listener is
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getMaxCacheSize(), cacheListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only if its field is null, so a repeated onCreate on the
        // same object cannot register it twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                new IntentFilter("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                new IntentFilter("com.bellaro.ApplaudeSounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.bellaro.ApplaudeSounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.bellaro.ApplaudeSounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the guard to empty lets the first save of any name go ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                new IntentFilter("com.bellaro.ApplaudeSounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.bellaro.ApplaudeSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.bellaro.ApplaudeSounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.bellaro.ApplaudeSounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Resetting the guard to empty lets the first load of any name go ahead.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                new IntentFilter("com.bellaro.ApplaudeSounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.bellaro.ApplaudeSounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.bellaro.ApplaudeSounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Expects a non-null intent that carries an action. Actions not listed below fall through
        // and do nothing.
        String action = intent.getAction();

        if (action.equals("com.bellaro.ApplaudeSounds.AudioCache.action.START")) {
            // nothing to do, the service is now running
        }
        else if (action.equals("com.bellaro.ApplaudeSounds.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra(
                "com.bellaro.ApplaudeSounds.extra.FILENAME");
            // A missing or empty name falls back to the current file. If both are empty, saveCache
            // receives an empty name and startSaving ignores it.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if hasUnsavedChanges is true. For
            // example, lastUseTime 5000 and lastSaveTime 6000 skips the save, while without the
            // flag the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.bellaro.ApplaudeSounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.bellaro.ApplaudeSounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                "com.bellaro.ApplaudeSounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // The same fallback as for saving applies, and loadCache ignores an empty name.
            loadCache(fileName);
        }
        else if (action.equals("com.bellaro.ApplaudeSounds.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        }
        else if (action.equals("com.bellaro.ApplaudeSounds.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra(
                "com.bellaro.ApplaudeSounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                "com.bellaro.ApplaudeSounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                "com.bellaro.ApplaudeSounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.bellaro.ApplaudeSounds.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here. Callers see the outcome only through the
            // broadcasts.
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.bellaro.ApplaudeSounds.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra(
                "com.bellaro.ApplaudeSounds.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY tells Android not to recreate the service on its own after it is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the cache is cleared, so no late worker result reaches
        // a null cache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must be started before the cache field is cleared, because startSaving does
        // nothing without a cache.
        saveCacheIfChanged();
        if (cache != null) {
            // Detaching the listeners stops the cache, which may still sit in the static registry
            // or be used by the saver, from calling into this destroyed service.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        // With the cache cleared, the public setters and queries become no-ops or return their
        // empty values.
        cache = null;
        super.onDestroy();
    }

    /**
     * Receiver for cache loading completion, cancelation, and errors.
     * If the loading was successful, the loaded cache becomes the
     * service's current cache.
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results for a merge-and-delete load go through mergeCache. Other results are applied
            // only if they belong to the current file.
            if ("com.bellaro.ApplaudeSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.bellaro.ApplaudeSounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // If the merge succeeds, the time is stamped so the merged cache counts as
                        // unsaved, and LOADED is sent. If nothing was registered under the name,
                        // nothing happens.
                        if (mergeCache(AudioCacheService.this, fileName)) {
                            lastUseTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, but its guard is
                        // cleared so a later load of that name runs.
                        if (fileName.equals(currentFileName)) {
                            // switchCache adopts the cache registered under this name and folds in
                            // the current entries if it is a different object. If nothing is
                            // registered, it starts another load.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // The stamp makes the loaded state count as changed, so the next drain
                            // or onDestroy saves it.
                            lastUseTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName =
                    intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FILENAME");
                // A cancellation counts only for the name currently loading and clears the guard
                // so the name can be loaded again.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.bellaro.ApplaudeSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName =
                    intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.bellaro.ApplaudeSounds.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge load only sets the not-found flag. A missing file for
                // a normal load that matches the guard is reported as a generic error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName =
                    intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.bellaro.ApplaudeSounds.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. Errors from normal loads are reported only
                // for the name currently loading.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for file downloader broadcasts. This receiver handles status change
     * events for cached items: progress, cancel, error, and completion.
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The tag is the currentFileName that download() added when it started the request.
            String fileName =
                intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.AUDIO_CACHE_FILENAME");
            // A result applies to the current cache if its tag matches the current file or if the
            // current cache holds the key. The cache is non-null here because onDestroy
            // unregisters this receiver before clearing it.
            boolean isCurrentFileName = fileName != null &&
                fileName.equals(currentFileName);
            if ("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || cache.hasItem(fromUri)) {
                        String toPath =
                            intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH");
                        cache.setStatus(fromUri,
                            CacheItem.Status.DOWNLOADING);
                        // The key is added to the pending set again here, so a download started by
                        // someone else for a key in this cache also counts as pending.
                        addPendingDownload(fromUri);
                        broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI", fromUri)
                            .putExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH", toPath));
                    }
                }
            }
            if ("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean finishedDownload = false;
                    if (isCurrentFileName || cache.hasItem(fromUri)) {
                        String toPath =
                            intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH");
                        // The entry is marked as downloaded before the status broadcast, so
                        // listeners that react to DOWNLOADED find the flag already set.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                            "com.bellaro.ApplaudeSounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.bellaro.ApplaudeSounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // The autoplay intent is fired as soon as the file is
                                    // recorded. A cancelled PendingIntent is ignored.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // fail silently
                                }
                            }
                        }
                        // This must be computed before the key is removed from the pending set
                        // below, or isPendingDownload would always return false here.
                        finishedDownload = isCurrentFileName || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (finishedDownload) {
                            // activeDownloads counts download() calls handed to the downloader.
                            // It drops only for results that belong to the current file or to a
                            // pending key. At zero it is clamped, the cache is saved if
                            // changed, and stopForeground(true) removes the download notification.
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is forwarded to AudioCacheUpdater
                    // with all the original extras plus the file name, key and path, and the
                    // updater's reply arrives in AudioCacheUpdaterReceiver. For example, if a
                    // download starts under "a" and the current file switches to "b", the result
                    // goes to the updater for "a". If "b" also holds the key, the block above has
                    // updated it too.
                    if (!isCurrentFileName) {
                        String path = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            path != null && !path.isEmpty()) {
                            Intent updateService = new Intent(
                                "com.bellaro.ApplaudeSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateService.putExtras(intent.getExtras());
                            }
                            updateService.putExtra("com.bellaro.ApplaudeSounds.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateService.putExtra("com.bellaro.ApplaudeSounds.extra.KEY", fromUri);
                            updateService.putExtra("com.bellaro.ApplaudeSounds.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateService);
                        }
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || cache.hasItem(fromUri)) {
                        // Both byte counts default to 0 when the downloader leaves them out.
                        long bytesRead =
                            intent.getLongExtra("com.bellaro.ApplaudeSounds.extra.PROGRESS_BYTES", 0L);
                        long bytesTotal =
                            intent.getLongExtra("com.bellaro.ApplaudeSounds.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.TO_PATH");
                        String fileTitle = "";
                        if (path != null) {
                            // The title is the last segment of the path, split on '/' or else
                            // '\\'. For example, "/x/audio_cache/song.mp3" gives "song.mp3", and a
                            // path with no separator is used whole.
                            int sep = path.lastIndexOf('/');
                            if (sep < 0) sep = path.lastIndexOf('\\');
                            fileTitle = sep >= 0 ? path.substring(sep + 1) : path;
                        }
                        Notification notification =
                            getNotificationBuilder().setContentText(fileTitle)
                                .setProgress((int) bytesTotal, (int) bytesRead, false)
                                .build();
                        // Posting under the foreground notification's id replaces its content in
                        // place instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification,
                            notification
                        );
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                    intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || cache.hasItem(fromUri)) {
                        // Cancellation sets the status first. The counter falls only for downloads
                        // that were counted, meaning those tagged with the current file or still
                        // pending.
                        cache.setStatus(fromUri,
                            CacheItem.Status.CANCELLED);
                        if (isCurrentFileName || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty message from the downloader is passed on with the key as
                        // FILE; otherwise the generic error without a message is sent.
                        String errorMessage = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.bellaro.ApplaudeSounds.extra.ERROR_MESSAGE", errorMessage)
                                .putExtra("com.bellaro.ApplaudeSounds.extra.FILE", fromUri));
                        } else {
                            broadcastError();
                        }
                        // The same rule as for cancellation decides whether this result releases
                        // one active download.
                        if (isCurrentFileName || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache save completion, cancelation, and errors.
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellaro.ApplaudeSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FILENAME");
                // Results for a name other than the save in progress are ignored.
                if (fileName != null &&
                        fileName.equals(savingFileName)) {

                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                        .setAction("com.bellaro.ApplaudeSounds.AudioCache.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.bellaro.ApplaudeSounds.extra.FILENAME", fileName));

                    // The guard is cleared before the queued load starts, and the queue is emptied
                    // so that load runs only once.
                    savingFileName = "";
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FILENAME");
                if (fileName != null &&
                        fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                    // unsaved and the next check will save it again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.FILENAME");
                if (fileName != null &&
                        fileName.equals(savingFileName)) {
                    // A failed save is reported as a generic error, leaves lastSaveTime unchanged,
                    // and still lets the queued load proceed.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null &&
                            queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache update completion, cancellation, and errors.
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These replies come from the updater that the downloader receiver started for results
            // tagged with another cache file. The KEY and PATH extras carry what that receiver
            // added.
            if ("com.bellaro.ApplaudeSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                        "com.bellaro.ApplaudeSounds.extra.AUTOPLAY", false);
                    // Autoplay is fired here because, for the forwarded case, the downloader
                    // receiver's autoplay block runs only when the current cache holds the key.
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.bellaro.ApplaudeSounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // fail silently
                            }
                        }
                    }
                    // Only keys this service still counts as pending release an active download,
                    // and either way DOWNLOADED is sent with the path.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update sends no broadcast and only releases a download this
                    // service counted.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.bellaro.ApplaudeSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bellaro.ApplaudeSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update also sends no broadcast and only releases the pending key
                    // and its count.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
