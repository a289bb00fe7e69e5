/*
 * Receives the TrackInfo read for one AudioItem and moves the owning activity from its progress
 * dialog to the track info dialog. Title and description always come from the item, and artist,
 * album and year come from the result. The shoutcast section is always emptied, and the task and
 * pending item are dropped before the dialog is shown.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600822_TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio600822 owner;

    Audio600822_TrackInfoLoadedCallback(Audio600822 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio600822.DIALOG_PROGRESS);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with the artist, album and year sections blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio600822.DIALOG_TRACK_INFO);
    }
}
