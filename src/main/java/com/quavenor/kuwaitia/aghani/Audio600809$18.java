package com.quavenor.kuwaitia.aghani;

final class Audio600809$18 implements Runnable {
    final AudioItem val$item;
    final Audio600809 val$this_Audio600809;

    Audio600809$18(Audio600809 audio600809, AudioItem audioItem) {
        this.val$this_Audio600809 = audio600809;
        this.val$item = audioItem;
    }

    /**
     * Fallback display without fetched details: only title and description come from the item, and
     * all other fields are blanked.
     */
    @Override
    public final void run() {
        this.val$this_Audio600809.removeDialog(3);
        this.val$this_Audio600809.stopRefreshSpinner();
        this.val$this_Audio600809.trackInfoTitle = this.val$item.title;
        this.val$this_Audio600809.trackInfoArtist = "";
        this.val$this_Audio600809.trackInfoAlbum = "";
        this.val$this_Audio600809.trackInfoYear = "";
        this.val$this_Audio600809.trackInfoShoutcast = "";
        this.val$this_Audio600809.trackInfoDescription = this.val$item.description;
        this.val$this_Audio600809.trackInfoScrollY = 0;
        this.val$this_Audio600809.showingTrackInfo = true;
        this.val$this_Audio600809.showDialog(2);
    }
}
