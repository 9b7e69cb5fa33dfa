package com.bellaro.ApplaudeSounds;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("Not written yet"); }
}
