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
        Audio600806.access$4500(audio);
        audio.infoTitle = item.title;
        // A null trackInfo blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment is always cleared.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio600806.access$4300(audio);
        audio.refreshInfoDialog = true;
        Audio600806.access$4700(audio);
        audio.showDialog(2);
    }
}
