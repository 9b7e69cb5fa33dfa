/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be read.
 */
package com.bellaro.ApplaudeSounds;

import android.widget.Toast;

final class Audio624163_ShowInfoError implements Runnable {

	final Audio624163 activity;

	Audio624163_ShowInfoError(Audio624163 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
