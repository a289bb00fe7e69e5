/*
 * Ends a track info request that produced nothing to show: the progress dialog goes and a long
 * unable_to_get_track_info toast appears, with no stored field touched.
 */
package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600806_TrackInfoErrorRunnable implements Runnable
{
    final Audio600806 audio;

    Audio600806_TrackInfoErrorRunnable(Audio600806 owner)
    {
        audio = owner;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio600806.DIALOG_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
