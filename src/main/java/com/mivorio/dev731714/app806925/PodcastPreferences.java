/*
 * Reads the stored player type from the default preferences, falling back to STREAM both when none
 * is stored and when the stored name matches no PlayerType constant.
 */
package com.mivorio.dev731714.app806925;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
