/*
 * Reads the saved player type by its enum name, so the stored string must match a PlayerType
 * constant exactly, case included.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The chosen player type, STREAM when none is saved or the saved name is unknown.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Names are compared exactly. A renamed constant or a stray value falls back to STREAM
        // below, rather than throwing as valueOf would.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
