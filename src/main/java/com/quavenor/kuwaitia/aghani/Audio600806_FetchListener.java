/*
 * Passes the outcome of one metadata fetch back to its Audio600806 activity: each result goes with
 * the bound item to showTrackInfo, while an error can at most record the failing url in the
 * activity.
 */
package com.quavenor.kuwaitia.aghani;

/**
 * Fetch listener bound to one Audio600806 and one item.
 */
final class Audio600806_FetchListener implements MediaFetcher.FetchListener
{
    final Audio600806 audio;
    final AudioItem item;

    Audio600806_FetchListener(Audio600806 owner, AudioItem audioItem)
    {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void onFetchResult(FetchResult fetchResult)
    {
        audio.showTrackInfo(item, fetchResult);
    }

    @Override
    public final void onFetchError(String url, int code)
    {
        // Only codes -3 and -1 record the url as bad. Other codes are ignored.
        if (code == -3 || code == -1)
        {
            audio.lastBadUrl = url;
        }
    }
}
