package com.quavenor.kuwaitia.aghani;

final class Audio600831$18 implements Runnable {
    final Audio600831 audio;
    final AudioItem item;

    Audio600831$18(Audio600831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback with no track info. Only the item's own title and description are shown, and every
     * other field is blank.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Set last, after all info fields are assigned, just before the dialog is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
