/*
 * Receives the finished read for one item and turns it into the content of Audio600806's track
 * info dialog. It drops infoTask and pendingItem first, so no read counts as running, then takes
 * title and description from the item and artist, album and year from the optional TrackInfo
 * before calling showDialog.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600806_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio600806 audio;
    final AudioItem item;

    Audio600806_TrackInfoLoadedCallback(Audio600806 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the track info dialog is shown with the new fields.
        audio.removeDialog(Audio600806.DIALOG_PROGRESS);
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
        // Starts the text at its top rather than at the previous item's scroll offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio600806.DIALOG_TRACK_INFO);
    }
}
