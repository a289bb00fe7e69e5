/*
 * Reports whether the active network is connected, using ConnectivityManager from the application
 * context.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether a network is available. */
public final class ConnectionCheck {

    private ConnectionCheck() {
    }

    public static boolean isConnected() {
        Context context = AudioApplication.getAppContext();
        // No context, no manager or no active network all give false, so callers treat each of
        // them as offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
