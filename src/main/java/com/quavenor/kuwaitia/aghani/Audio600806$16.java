package com.quavenor.kuwaitia.aghani;

/**
 * Fetch listener bound to one Audio600806 and one item.
 */
final class Audio600806$16 implements MediaFetcher.Listener
{
    final Audio600806 audio;
    final AudioItem item;

    Audio600806$16(Audio600806 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onFetched(FetchResult fetchResult)
    {
        Audio600806.access$2900(audio, item, fetchResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message. Other codes are ignored.
        if (code == -3 || code == -1)
        {
            audio.fetchErrorMessage = message;
        }
    }
}
