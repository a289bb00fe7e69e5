package com.quavenor.kuwaitia.aghani;

/**
 * Anonymous track info callback inner class.
 */
final class Audio600823$17 implements TrackInfoCallback {
	
	final Audio600823 owner;

	final AudioItem item;
	
	Audio600823$17(Audio600823 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		//initialize
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from an earlier track
		// do not show.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The title and description always come from the item, and the shoutcast field is always
		// cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);	
	}

}
