/*
 * Static banner and refresh entry points whose bodies are all empty, and the private constructor
 * blocks instances.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no banner and loads nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
