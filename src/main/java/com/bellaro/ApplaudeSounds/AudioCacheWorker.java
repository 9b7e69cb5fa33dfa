package com.bellaro.ApplaudeSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A helper of AudioCacheService that works on its own thread and answers through local
 * broadcasts named after it, such as "com.bellaro.ApplaudeSounds.FileDownloader.broadcast.ERROR".
 */
abstract class AudioCacheWorker extends IntentService {

    static final String EXTRA = "com.bellaro.ApplaudeSounds.extra.";

    /** Not R.id.audio_download_notification, which the cache service removes on its own. */
    private static final int NOTIFICATION_ID = 0x0ac4e;

    /** Set when the system destroys the service, so a job still running reports CANCELLED. */
    volatile boolean destroyed;

    private final String broadcastPrefix;

    AudioCacheWorker(String name) {
        super(name);
        broadcastPrefix = "com.bellaro.ApplaudeSounds." + name + ".broadcast.";
    }

    /** Sends the broadcast name with the extras of extras, where AudioCacheService reads it. */
    final void reply(String name, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(broadcastPrefix + name)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }

    /**
     * A service started with startForegroundService must call startForeground promptly. The
     * channel is the one AudioCacheService creates.
     */
    final void startForeground() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setCategory(NotificationCompat.CATEGORY_SERVICE).build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
