package com.bellaro.ApplaudeSounds;



final class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(TrackInfoCallback callback) {
    }

    @Override
    protected Object doInBackground(String... params) { throw new UnsupportedOperationException("Not written yet"); }
}
