/*
 * Closes the progress dialog and shows a long toast saying track info could not be got. It leaves
 * infoTask, pendingItem and the trackInfo fields on the activity as they were.
 */
package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600831_TrackInfoErrorRunnable implements Runnable {
    final Audio600831 audio;

    Audio600831_TrackInfoErrorRunnable(Audio600831 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio600831.DIALOG_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
