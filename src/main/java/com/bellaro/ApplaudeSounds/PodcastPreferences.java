package com.bellaro.ApplaudeSounds;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, in the app's default shared preferences. */
final class PodcastPreferences {

    static final String PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
