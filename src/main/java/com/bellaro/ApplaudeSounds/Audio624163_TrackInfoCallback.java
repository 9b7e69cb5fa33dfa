/*
 * Handles the tags read for one item: it closes dialog 3, clears the activity's current task,
 * copies the item's title and description plus any tags into the activity's track info fields, and
 * shows dialog 2.
 */
package com.bellaro.ApplaudeSounds;

final class Audio624163_TrackInfoCallback implements TrackInfoCallback {

	final Audio624163 activity;
	final AudioItem item;

	Audio624163_TrackInfoCallback(Audio624163 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}

}
