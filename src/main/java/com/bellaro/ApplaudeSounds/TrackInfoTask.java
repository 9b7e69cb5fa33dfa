package com.bellaro.ApplaudeSounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background and hands it to its listener in onPostExecute, on the
 * UI thread. A task stopped with cancel(true) gets onCancelled instead, so it never calls back.
 * By default it reads a file's tags from the source its subclass gives the retriever.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /** Points the retriever at the track. */
    void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException {
    }

    /** The file's artist, album and year as a TrackInfo, or null when it has none of them. */
    @Override
    protected Object doInBackground(Params... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = new TrackInfo();
        try {
            try {
                setDataSource(retriever, params[0]);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // A file the retriever cannot reach or read has no info either.
            return null;
        }
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
