package com.bellaro.ApplaudeSounds;

final class Audio624163_ShowItemInfo implements Runnable {

	final Audio624163 activity;
	final AudioItem item;

	Audio624163_ShowItemInfo(Audio624163 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path shows dialog 2 with only the title and description. Unlike the info callback,
		// pendingItem is cleared here before the fields are set.
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
