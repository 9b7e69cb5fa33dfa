package com.bellaro.ApplaudeSounds;

import android.widget.Toast;

final class Audio624163$19 implements Runnable {

	final Audio624163 outer;

	Audio624163$19(Audio624163 audio624163) {
		outer = audio624163;
	}

	@Override
	public final void run() {
		// Only dialog 3 is dismissed and a toast is shown; no track info fields change.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
