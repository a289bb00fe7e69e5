package com.quavenor.kuwaitia.aghani;

final class Audio600831$17 implements TrackInfoCallback {
    final Audio600831 audio;
    final AudioItem item;

    Audio600831$17(Audio600831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        Audio600831.access$4500(this.audio);
        this.audio.infoTitle = this.item.title;
        // Without a result the fields are blanked rather than left holding values from a previous
        // track.
        if(result != null) {
            this.audio.infoArtist = result.artist;
            this.audio.infoAlbum = result.album;
            this.audio.infoGenre = result.genre;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }

        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio600831.access$4300(this.audio);
        // Set before the info dialog is shown, so anything the dialog reads sees the fields filled
        // in above.
        this.audio.infoReady = true;
        Audio600831.access$4700(this.audio);
        this.audio.showDialog(2);
    }
}
