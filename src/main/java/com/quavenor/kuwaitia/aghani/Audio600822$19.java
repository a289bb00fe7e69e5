package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600822$19 implements Runnable {
    final Audio600822 val$this_Audio600822;

    Audio600822$19(Audio600822 audio600822) {
        this.val$this_Audio600822 = audio600822;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast; no track field or flag changes.
        this.val$this_Audio600822.removeDialog(3);
        Toast.makeText(this.val$this_Audio600822, R.string.unable_to_get_track_info, 1).show();
    }
}
