package com.quavenor.kuwaitia.aghani;

/**
 * Anonymous fetch listener inner class.
 */
final class Audio600823$16 implements MediaFetcher.FetchListener {

	final Audio600823 owner;

	final AudioItem item;

	Audio600823$16(Audio600823 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		// The item captured at creation is passed along with every result.
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String responseText, int error) {
		// Only error codes -3 and -1 keep the response text; other errors are dropped here.
		if (error == -3 || error == -1) {
			owner.lastTrackHtml = responseText;
		}
	}
}
