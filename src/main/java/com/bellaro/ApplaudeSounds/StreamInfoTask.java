package com.bellaro.ApplaudeSounds;



final class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(TrackSearch.Callback callback) {
    }

    @Override
    protected Object doInBackground(String... params) { throw new UnsupportedOperationException("Not written yet"); }
}
