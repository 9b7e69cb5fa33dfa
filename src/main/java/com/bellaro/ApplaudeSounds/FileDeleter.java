package com.bellaro.ApplaudeSounds;

import android.os.AsyncTask;

/** Deletes files in the background and reports on the UI thread. */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    FileDeleter(DeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException("Not written yet"); }
}
