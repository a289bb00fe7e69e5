/*
 * Forwards a MediaFetcher's outcome to the owning Audio600823. Each result goes to showTrackInfo
 * together with the item captured at construction, and some failures record the url on the owner.
 */
package com.quavenor.kuwaitia.aghani;

/**
 * Fetch listener bound to one Audio600823 and one item.
 */
final class Audio600823_FetchListener implements MediaFetcher.FetchListener {

	final Audio600823 owner;

	final AudioItem item;

	Audio600823_FetchListener(Audio600823 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetchResult(FetchResult result) {
		// The item captured at creation is passed along with every result.
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onFetchError(String url, int error) {
		// Only error codes -3 and -1 keep the url as bad; other errors are dropped here.
		if (error == -3 || error == -1) {
			owner.lastBadUrl = url;
		}
	}
}
