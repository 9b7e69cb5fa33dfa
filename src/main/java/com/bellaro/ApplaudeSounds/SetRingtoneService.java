package com.bellaro.ApplaudeSounds;

import android.app.IntentService;
import android.content.Intent;

/** Sets a track as the device's ringtone, notification sound or alarm sound. */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("Not written yet"); }
}
