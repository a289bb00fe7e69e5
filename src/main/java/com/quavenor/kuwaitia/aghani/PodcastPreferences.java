/*
 * Reads the chosen player type from the app's private shared preferences, where it is kept as the
 * name of an enum constant.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences {

    static final String PREFERENCES = "com.quavenor.kuwaitia.aghani.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // A missing key falls back to STREAM's name.
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
