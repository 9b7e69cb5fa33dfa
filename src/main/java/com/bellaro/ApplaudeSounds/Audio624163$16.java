package com.bellaro.ApplaudeSounds;

final class Audio624163$16 implements TrackSearch.Callback {

	final Audio624163 outer;
	final AudioItem item;

	Audio624163$16(Audio624163 audio624163, AudioItem item) {
		outer = audio624163;
		this.item = item;
	}

	@Override
	public final void onResult(TrackSearchResult result) {
		Audio624163.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String query, int errorCode) {
		// Only codes -3 and -1 record the query; any other error is dropped.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastFailedUrl = query;
		}
	}

}
