/*
 * Runnable that closes the owner's progress dialog and reports with a long toast that the track
 * info could not be fetched.
 */
package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600823_TrackInfoErrorRunnable implements Runnable {

	final Audio600823 owner;
	
	Audio600823_TrackInfoErrorRunnable(Audio600823 owner) {
    	this.owner = owner;
    }
	
	@Override
	public final void run() {
		// The progress dialog is removed and a long toast is shown instead of the track info dialog.
		owner.removeDialog(Audio600823.DIALOG_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
