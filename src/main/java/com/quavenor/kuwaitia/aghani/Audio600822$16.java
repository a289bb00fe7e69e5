package com.quavenor.kuwaitia.aghani;

/**
 * Fetch listener bound to one AudioItem; every result goes straight to showTrackInfo together with
 * that item.
 */
final class Audio600822$16 implements MediaFetcher.FetchListener {
    final AudioItem val$item;
    final Audio600822 val$this_Audio600822;

    Audio600822$16(Audio600822 audio600822, AudioItem audioItem) {
        this.val$this_Audio600822 = audio600822;
        this.val$item = audioItem;
    }

    @Override
    public final void onFetchResult(FetchResult fetchResult) {
        this.val$this_Audio600822.showTrackInfo(this.val$item, fetchResult);
    }

    @Override
    public final void onFetchError(String infoUrl, int errorCode) {
        // Only codes -3 and -1 store the URL in m_lastBadHtml; any other error code leaves the
        // activity unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.val$this_Audio600822.m_lastBadHtml = infoUrl;
        }
    }
}
