/*
 * Shows the track info dialog for an item using only the item's own text, after closing the
 * progress dialog. Clearing infoTask and pendingItem before the dialog appears leaves the activity
 * with no read marked as running.
 */
package com.quavenor.kuwaitia.aghani;

/**
 * Fills the info fields without track info. Only title and description come from the item, and
 * every other field is cleared before the track info dialog is shown.
 */
final class Audio600806_ShowTrackInfoRunnable implements Runnable
{
    final Audio600806 audio;
    final AudioItem item;

    Audio600806_ShowTrackInfoRunnable(Audio600806 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio600806.DIALOG_PROGRESS);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Starts the text at its top instead of at an earlier item's scroll offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio600806.DIALOG_TRACK_INFO);
    }
}
