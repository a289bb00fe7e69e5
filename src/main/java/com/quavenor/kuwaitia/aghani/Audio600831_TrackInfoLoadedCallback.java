/*
 * Shows the result of a TrackInfo lookup for one AudioItem. It closes the progress dialog and
 * clears the activity's pending request. It then fills the trackInfo fields from the item (title,
 * description) and from the result (artist, album, year), and opens DIALOG_TRACK_INFO.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600831_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio600831 audio;
    final AudioItem item;

    Audio600831_TrackInfoLoadedCallback(Audio600831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(Audio600831.DIALOG_PROGRESS);
        // Both are cleared before the dialog opens, because the lookup has now answered.
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Without a result the fields are blanked rather than left holding values from a previous
        // track.
        if(result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Always blank on this path, whatever the result holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Set before the info dialog is shown, so anything the dialog reads sees the fields filled
        // in above.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio600831.DIALOG_TRACK_INFO);
    }
}
