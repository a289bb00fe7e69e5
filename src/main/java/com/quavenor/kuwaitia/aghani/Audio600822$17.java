package com.quavenor.kuwaitia.aghani;

final class Audio600822$17 implements TrackInfoCallback {
    final AudioItem val$item;
    final Audio600822 val$this_Audio600822;

    Audio600822$17(Audio600822 audio600822, AudioItem audioItem) {
        this.val$this_Audio600822 = audio600822;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.val$this_Audio600822.removeDialog(3);
        this.val$this_Audio600822.infoTask = null;
        this.val$this_Audio600822.pendingItem = null;
        this.val$this_Audio600822.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.val$this_Audio600822.trackInfoArtist = trackInfo.artist;
            this.val$this_Audio600822.trackInfoAlbum = trackInfo.album;
            this.val$this_Audio600822.trackInfoYear = trackInfo.year;
        } else {
            this.val$this_Audio600822.trackInfoArtist = "";
            this.val$this_Audio600822.trackInfoAlbum = "";
            this.val$this_Audio600822.trackInfoYear = "";
        }
        this.val$this_Audio600822.trackInfoShoutcast = "";
        this.val$this_Audio600822.trackInfoDescription = this.val$item.description;
        this.val$this_Audio600822.trackInfoScrollY = 0;
        this.val$this_Audio600822.showingTrackInfo = true;
        this.val$this_Audio600822.showDialog(2);
    }
}
