/*
 * Forwards a track search's outcome to the activity: a result shows the stored item's info, and
 * some errors record the query as the last failed URL.
 */
package com.bellaro.ApplaudeSounds;

final class Audio624163_StreamInfoCallback implements TrackSearch.Callback {

	final Audio624163 activity;
	final AudioItem item;

	Audio624163_StreamInfoCallback(Audio624163 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackSearchResult result) {
		// The item stored at construction goes with the result to showTrackInfo.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String query, int errorCode) {
		// Only codes -3 and -1 record the query; any other error is dropped.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastFailedUrl = query;
		}
	}

}
