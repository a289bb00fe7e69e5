package com.quavenor.kuwaitia.aghani;

import android.widget.Toast;

final class Audio600823$19 implements Runnable {

	final Audio600823 owner;
	
	Audio600823$19(Audio600823 owner) {
    	this.owner = owner;
    }
	
	@Override
	public final void run() {
		// Dialog 3 is removed and a long toast is shown instead of the track info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
