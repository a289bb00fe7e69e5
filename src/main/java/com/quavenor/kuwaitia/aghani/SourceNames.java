/*
 * Supplies the source id and display name for shared text: getDefaultSourceId always returns 0,
 * and getName returns the application's label.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;

/** Names the source a screen shares "listening to" text for. */
public final class SourceNames {

    private SourceNames() {
    }

    public static int getDefaultSourceId(Context context) {
        return 0;
    }

    public static String getName(Context context, int sourceId) {
        // The label is loaded through the package manager on every call.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
