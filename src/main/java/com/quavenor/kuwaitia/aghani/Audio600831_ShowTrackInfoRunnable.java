/*
 * Shows the track info dialog from the item alone, without fetched details. It closes the progress
 * dialog, clears the activity's pending request, fills every trackInfo field and opens
 * DIALOG_TRACK_INFO.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600831_ShowTrackInfoRunnable implements Runnable {
    final Audio600831 audio;
    final AudioItem item;

    Audio600831_ShowTrackInfoRunnable(Audio600831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info. Only the item's own title and description are shown, and every
     * other field is blank.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(Audio600831.DIALOG_PROGRESS);
        // Clearing both infoTask and pendingItem marks the request as finished, the same as
        // Audio600831_TrackInfoLoadedCallback does.
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Starts the new content at offset 0 instead of keeping the previous track's offset.
        this.audio.trackInfoScrollY = 0;
        // Set last, after all info fields are assigned, just before the dialog is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio600831.DIALOG_TRACK_INFO);
    }
}
