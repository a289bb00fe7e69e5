/*
 * Carries the outcome of a metadata fetch for one item back to its Audio600809 owner, so results
 * reach the owner's display method and selected errors mark the url in its lastBadUrl field.
 */
package com.quavenor.kuwaitia.aghani;

/**
 * Fetch listener bound to one AudioItem; every result goes straight to showTrackInfo together with
 * that item.
 */
final class Audio600809_FetchListener implements MediaFetcher.FetchListener {
    final AudioItem item;
    final Audio600809 owner;

    Audio600809_FetchListener(Audio600809 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetchResult(FetchResult fetchResult) {
        this.owner.showTrackInfo(this.item, fetchResult);
    }

    @Override
    public final void onFetchError(String infoUrl, int errorCode) {
        // Only codes -3 and -1 store the URL in lastBadUrl; any other error code leaves the
        // activity unchanged.
        if (errorCode == -3 || errorCode == -1) {
            // The field is overwritten, so only the latest such url is remembered.
            this.owner.lastBadUrl = infoUrl;
        }
    }
}
