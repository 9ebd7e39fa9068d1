/*
 * Reads the player type from the app's default shared preferences, where it is kept as a
 * PlayerType constant's name under KEY_PLAYER_TYPE. The class has only static members, and its
 * private constructor keeps it from being instantiated.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default shared preferences.
 */
public final class PodcastPreferences {
    /**
     * The key the player type is stored under, by its {@link PlayerType} name.
     */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type, or {@link PlayerType#STREAM} when none is stored. A stored
     * name that is no PlayerType constant makes valueOf throw.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf matches the name exactly, so a name stored in another case, such as "stream",
        // also throws.
        return PlayerType.valueOf(name);
    }
}
