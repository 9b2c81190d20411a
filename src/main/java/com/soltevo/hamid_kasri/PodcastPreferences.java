/*
 * Reads the chosen player type from the default shared preferences, where it is stored as the name
 * of a PlayerType constant.
 */
package com.soltevo.hamid_kasri;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type by name; STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored string names no constant, so
        // renaming a PlayerType constant breaks settings already stored.
        return PlayerType.valueOf(name);
    }
}
