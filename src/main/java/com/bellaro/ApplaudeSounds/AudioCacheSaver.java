package com.bellaro.ApplaudeSounds;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's private files. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        Intent extras = new Intent().putExtra(EXTRA + "FILENAME", fileName);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (destroyed) {
            reply("CANCELLED", extras);
            return;
        }
        // AudioCacheService registers the map before it starts the saver, so none is an error.
        if (map == null) {
            reply("ERROR", extras);
            return;
        }
        try {
            map.save(this, fileName);
            reply("SAVED", extras);
        } catch (IOException e) {
            reply("ERROR", extras);
        }
    }
}
