package com.bellaro.ApplaudeSounds;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("Not written yet"); }
}
