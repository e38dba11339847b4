package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default shared preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
