/*
 * Captures the application Context once, in onCreate, which Android runs before any activity or
 * service of the app. Static helpers then read it through getAppContext.
 */
package com.quavenor.kuwaitia.aghani;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the helpers that have no
 * Context of their own (ConnectionCheck, CachePreferences, AudioCacheMap).
 */
public class AudioApplication extends Application {

    /**
     * Null until onCreate has run. Volatile, so a helper on another thread sees the value once it
     * is set.
     */
    private static volatile Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
