/*
 * Reads the caching switch from private shared preferences.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;

/** The user's download cache settings. */
public final class CachePreferences {

    static final String PREFERENCES = "com.quavenor.kuwaitia.aghani.CachePreferences";
    static final String CACHING_ENABLED = "CACHING_ENABLED";

    private CachePreferences() {
    }

    public static boolean isCachingEnabled() {
        Context context = AudioApplication.getAppContext();
        // Caching counts as on when no application context exists yet, and when the key was never
        // stored.
        return context == null
                || context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(CACHING_ENABLED, true);
    }
}
