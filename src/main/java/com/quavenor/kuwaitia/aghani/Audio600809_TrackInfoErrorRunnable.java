/*
 * Used for an Audio600809 track info request that ends with nothing to display; it needs only the
 * owner activity, not the item.
 */
package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600809_TrackInfoErrorRunnable implements Runnable {
    final Audio600809 owner;

    Audio600809_TrackInfoErrorRunnable(Audio600809 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast; no track field or flag changes.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
