package com.bellaro.ApplaudeSounds;

/** A search for what a stream server says about its stream. */
interface TrackSearch {

    interface Callback {
        void onResult(TrackSearchResult result);

        void onError(String query, int errorCode);
    }
}
