package com.quavenor.kuwaitia.aghani;

final class Audio600822$18 implements Runnable {
    final AudioItem val$item;
    final Audio600822 val$this_Audio600822;

    Audio600822$18(Audio600822 audio600822, AudioItem audioItem) {
        this.val$this_Audio600822 = audio600822;
        this.val$item = audioItem;
    }

    /**
     * Fallback display without fetched details: only title and description come from the item, and
     * all other fields are blanked.
     */
    @Override
    public final void run() {
        this.val$this_Audio600822.removeDialog(3);
        this.val$this_Audio600822.infoTask = null;
        this.val$this_Audio600822.pendingItem = null;
        this.val$this_Audio600822.trackInfoTitle = this.val$item.title;
        this.val$this_Audio600822.trackInfoArtist = "";
        this.val$this_Audio600822.trackInfoAlbum = "";
        this.val$this_Audio600822.trackInfoYear = "";
        this.val$this_Audio600822.trackInfoShoutcast = "";
        this.val$this_Audio600822.trackInfoDescription = this.val$item.description;
        this.val$this_Audio600822.trackInfoScrollY = 0;
        this.val$this_Audio600822.showingTrackInfo = true;
        this.val$this_Audio600822.showDialog(2);
    }
}
