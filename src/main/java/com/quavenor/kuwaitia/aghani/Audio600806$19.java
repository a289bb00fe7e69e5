package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600806$19 implements Runnable
{
    final Audio600806 audio;

    Audio600806$19(Audio600806 owner)
    {
        audio = owner;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Removes dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
