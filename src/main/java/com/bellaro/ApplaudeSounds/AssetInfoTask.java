package com.bellaro.ApplaudeSounds;

import android.content.res.AssetFileDescriptor;

final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback callback) {
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) { throw new UnsupportedOperationException("Not written yet"); }
}
