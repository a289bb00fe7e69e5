/*
 * Receives the outcome of a MediaFetcher request made for one AudioItem: a result goes with that
 * item to Audio600831.showTrackInfo, and a failed URL may be recorded on the activity.
 */
package com.quavenor.kuwaitia.aghani;

final class Audio600831_FetchListener implements MediaFetcher.FetchListener {
    final Audio600831 audio;
    final AudioItem item;

    Audio600831_FetchListener(Audio600831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetchResult(FetchResult fetchResult) {
        // Forwards the result together with the item this listener was created for.
        this.audio.showTrackInfo(this.item, fetchResult);
    }

    /**
     * Only errors -1 and -3 store the url as bad, so it is not fetched again. Any other code is ignored.
     */
    @Override
    public final void onFetchError(String url, int errorID) {
        switch(errorID) {
            case -3: 
            case -1: {
                // Only one URL is kept, so a later error with either code overwrites an earlier
                // one.
                this.audio.lastBadUrl = url;
                break;
            }
        }
    }
}
