/*
 * Runnable that reports a track info request which produced nothing to show. It needs only the
 * owning activity, since it reads and writes no track data.
 */
package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600822_TrackInfoErrorRunnable implements Runnable {
    final Audio600822 owner;

    Audio600822_TrackInfoErrorRunnable(Audio600822 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast; no track field or flag changes.
        this.owner.removeDialog(Audio600822.DIALOG_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
