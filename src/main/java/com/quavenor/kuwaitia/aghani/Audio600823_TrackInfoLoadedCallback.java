/*
 * Receives loaded track info, copies it into the owner's track-info fields and swaps the progress
 * dialog for the track info dialog. Title and description come from the item bound at
 * construction. Artist, album and year come from the result.
 */
package com.quavenor.kuwaitia.aghani;

/**
 * Track info callback bound to one Audio600823 and one item.
 */
final class Audio600823_TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio600823 owner;

	final AudioItem item;
	
	Audio600823_TrackInfoLoadedCallback(Audio600823 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio600823.DIALOG_PROGRESS);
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
		// The scroll offset goes back to 0, so the dialog starts at the top rather than at the
		// previous track's position.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio600823.DIALOG_TRACK_INFO);	
	}

}
