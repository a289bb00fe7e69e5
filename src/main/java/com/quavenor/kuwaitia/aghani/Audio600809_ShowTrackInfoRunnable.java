/*
 * Runnable that shows dialog 2 for one Audio600809 item without fetched details, after removing
 * dialog 3 and stopping the owner's refresh spinner.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600809_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio600809 owner;

    Audio600809_ShowTrackInfoRunnable(Audio600809 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fallback display without fetched details: only title and description come from the item, and
     * all other fields are blanked.
     */
    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 opens.
        this.owner.removeDialog(3);
        this.owner.stopRefreshSpinner();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Zero opens the text at its top rather than at an earlier item's offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
