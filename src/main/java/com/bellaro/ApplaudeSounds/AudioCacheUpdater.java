package com.bellaro.ApplaudeSounds;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is no longer the current one: KEY is marked
 * downloaded at PATH in the file AUDIO_CACHE_FILENAME, which is saved again. The map registered
 * under that name is used when there is one, so it stays in step with the file. Replies carry the
 * request's extras, AUTOPLAY and AUTOPLAY_INTENT among them. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.bellaro.ApplaudeSounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent extras = new Intent().putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = AudioCacheMap.load(this, fileName);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (destroyed) {
                reply("CANCELLED", extras);
                return;
            }
            map.save(this, fileName);
            reply("SAVED", extras);
        } catch (IOException e) {
            reply("ERROR", extras);
        }
    }
}
