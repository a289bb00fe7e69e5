package com.quavenor.kuwaitia.aghani;

final class AudioFetchListener implements MediaFetcher.FetchListener {
  final AudioItem item;
  final Audio600824 owner;
  
  AudioFetchListener(Audio600824 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onFetchResult(FetchResult result) {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onFetchError(String url, int error) {
    // Only error codes -3 and -1 record the URL in lastBadUrl; other errors are ignored.
    if ((error == -3) || (error == -1)) {
      this.owner.lastBadUrl = url;
    }
  }
}
