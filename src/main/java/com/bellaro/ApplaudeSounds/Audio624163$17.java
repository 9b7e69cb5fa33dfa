package com.bellaro.ApplaudeSounds;

final class Audio624163$17 implements TrackInfoCallback {

	final Audio624163 outer;
	final AudioItem item;

	Audio624163$17(Audio624163 audio624163, AudioItem item) {
		outer = audio624163;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info leaves the artist, album and
		// year empty rather than null.
		outer.removeDialog(3);
		Audio624163.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio624163.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio624163.access$5500(outer);
		outer.showDialog(2);
	}

}
