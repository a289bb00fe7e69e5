/*
 * Runnable that moves the owner from its progress dialog to the track info dialog without any
 * fetched data. It clears owner.infoTask and owner.pendingItem before showing anything, so no
 * fetch stays attached to the dialog that was just removed. It also sets showingTrackInfo, which
 * records that the dialog is open.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600822_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio600822 owner;

    Audio600822_ShowTrackInfoRunnable(Audio600822 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fallback display without fetched details: only title and description come from the item, and
     * all other fields are blanked.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(Audio600822.DIALOG_PROGRESS);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0, so the dialog opens at the top instead of at a previous
        // item's position.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio600822.DIALOG_TRACK_INFO);
    }
}
