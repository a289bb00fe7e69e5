package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600809$19 implements Runnable {
    final Audio600809 val$this_Audio600809;

    Audio600809$19(Audio600809 audio600809) {
        this.val$this_Audio600809 = audio600809;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast; no track field or flag changes.
        this.val$this_Audio600809.removeDialog(3);
        Toast.makeText(this.val$this_Audio600809, R.string.unable_to_get_track_info, 1).show();
    }
}
