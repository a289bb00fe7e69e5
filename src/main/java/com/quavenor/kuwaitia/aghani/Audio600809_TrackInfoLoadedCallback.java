/*
 * Puts a finished track read for one item into Audio600809's track info fields and shows dialog 2,
 * after removing dialog 3 and stopping the owner's refresh spinner.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600809_TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio600809 owner;

    Audio600809_TrackInfoLoadedCallback(Audio600809 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshSpinner();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values left from an earlier item never
        // show.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The stream status is emptied whatever trackInfo holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
