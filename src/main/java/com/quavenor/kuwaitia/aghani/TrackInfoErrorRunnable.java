/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio600824 owner;
  
  TrackInfoErrorRunnable(Audio600824 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
