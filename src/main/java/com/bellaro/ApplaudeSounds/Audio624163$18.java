package com.bellaro.ApplaudeSounds;

final class Audio624163$18 implements Runnable {

	final Audio624163 outer;
	final AudioItem item;

	Audio624163$18(Audio624163 audio624163, AudioItem item) {
		outer = audio624163;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path shows dialog 2 with only the title and description. Unlike the info callback,
		// access$5500 runs here before the fields are set.
		outer.removeDialog(3);
		Audio624163.access$5300(outer);
		Audio624163.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = 
				"";

		outer.trackInfoDescription = item.description;
		Audio624163.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
