package com.bellaro.ApplaudeSounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track through its opened asset file descriptor. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        // The descriptor was opened for this task alone, and the retriever no longer needs it
        // once its source is set.
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onInfoLoaded((TrackInfo) result);
    }
}
