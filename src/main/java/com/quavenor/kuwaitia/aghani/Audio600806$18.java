package com.quavenor.kuwaitia.aghani;

/**
 * Fills the info fields without track info. Only title and description come from the item, and
 * every other field is cleared before dialog 2 is shown.
 */
final class Audio600806$18 implements Runnable
{
    final Audio600806 audio;
    final AudioItem item;

    Audio600806$18(Audio600806 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio600806.access$4500(audio);
        Audio600806.access$4700(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio600806.access$4300(audio);
        audio.refreshInfoDialog = true;
        audio.showDialog(2);
    }
}
