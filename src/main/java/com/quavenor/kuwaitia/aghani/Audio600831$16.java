package com.quavenor.kuwaitia.aghani;

final class Audio600831$16 implements MediaFetcher.FetchListener {
    final Audio600831 audio;
    final AudioItem item;

    Audio600831$16(Audio600831 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchResult) {
        // Forwards the result together with the item this listener was created for.
        Audio600831.access$2900(this.audio, this.item, fetchResult);
    }

    /**
     * Only errors -1 and -3 store the track ID for a retry. Any other code is ignored.
     */
    @Override
    public final void onError(String trackID, int errorID) {
        switch(errorID) {
            case -3: 
            case -1: {
                this.audio.retryTrackId = trackID;
                break;
            }
        }
    }
}
