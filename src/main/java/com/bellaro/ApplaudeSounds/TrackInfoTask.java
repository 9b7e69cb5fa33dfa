package com.bellaro.ApplaudeSounds;

import android.os.AsyncTask;

/** Fetches a track's info in the background. */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}
