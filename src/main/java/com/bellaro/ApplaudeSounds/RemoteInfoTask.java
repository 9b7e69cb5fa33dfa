package com.bellaro.ApplaudeSounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its URL. */
final class RemoteInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The variant with headers reads an http URL; the plain one takes only local paths.
        retriever.setDataSource(url, new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onInfoLoaded((TrackInfo) result);
    }
}
