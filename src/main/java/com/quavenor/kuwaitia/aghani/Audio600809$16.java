package com.quavenor.kuwaitia.aghani;

/**
 * Fetch listener bound to one AudioItem; every result goes straight to showTrackInfo together with
 * that item.
 */
final class Audio600809$16 implements MediaFetcher.FetchListener {
    final AudioItem val$item;
    final Audio600809 val$this_Audio600809;

    Audio600809$16(Audio600809 audio600809, AudioItem audioItem) {
        this.val$this_Audio600809 = audio600809;
        this.val$item = audioItem;
    }

    @Override
    public final void onFetchResult(FetchResult fetchResult) {
        this.val$this_Audio600809.showTrackInfo(this.val$item, fetchResult);
    }

    @Override
    public final void onFetchError(String infoUrl, int errorCode) {
        // Only codes -3 and -1 store the URL in lastInfoUrl; any other error code leaves the
        // activity unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.val$this_Audio600809.lastInfoUrl = infoUrl;
        }
    }
}
