package com.quavenor.kuwaitia.aghani;

final class Audio600823$18 implements Runnable {

	final Audio600823 owner;
	
	final AudioItem item;
	
	Audio600823$18(Audio600823 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
	
	@Override
	public final void run() {
		// This shows dialog 2 with only the item's title and description, since artist, album,
		// year and shoutcast are blanked.
		owner.removeDialog(3);
		//initialize
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);	
	}
}
