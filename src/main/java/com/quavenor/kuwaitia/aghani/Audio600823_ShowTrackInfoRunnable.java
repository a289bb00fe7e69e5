/*
 * Runnable that closes the owner's progress dialog and clears its pending fetch state. It then
 * fills the track-info fields from the bound item alone and shows the track info dialog.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600823_ShowTrackInfoRunnable implements Runnable {

	final Audio600823 owner;
	
	final AudioItem item;
	
	Audio600823_ShowTrackInfoRunnable(Audio600823 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
	
	@Override
	public final void run() {
		// This shows the track info dialog with only the item's title and description, since artist, album,
		// year and shoutcast are blanked.
		owner.removeDialog(Audio600823.DIALOG_PROGRESS);
		//initialize
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset is reset so the new dialog opens at the top, not where the previous
		// one was left.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio600823.DIALOG_TRACK_INFO);	
	}
}
