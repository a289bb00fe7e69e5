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
        Audio600831.access$4500(this.audio);
        Audio600831.access$4700(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio600831.access$4300(this.audio);
        // Set last, after all info fields are assigned, just before the dialog is shown.
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
