package com.bellaro.ApplaudeSounds;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map it holds
 * under that name, where AudioCacheService finds it on LOADED. MERGE_AND_DELETE is echoed so the
 * service knows to merge the map and delete the file.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        Intent extras = new Intent().putExtra(EXTRA + "FILENAME", fileName)
            .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            if (destroyed) {
                reply("CANCELLED", extras);
                return;
            }
            AudioCacheService.registerCache(fileName, map);
            reply("LOADED", extras);
        } catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", extras);
        } catch (IOException e) {
            reply("ERROR", extras);
        }
    }
}
