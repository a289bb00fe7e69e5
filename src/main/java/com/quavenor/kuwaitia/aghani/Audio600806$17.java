package com.quavenor.kuwaitia.aghani;

final class Audio600806$17 implements TrackInfoCallback
{
    final Audio600806 audio;
    final AudioItem item;

    Audio600806$17(Audio600806 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The stream status is always cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
