/*
 * Listener handed to a StreamInfoTask2 for one item. onMetadata delegates to the owner's
 * showTrackInfo with the stored item. onError may write the error text into the owner's
 * lastBadHtml, and only for the two codes checked.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Passes metadata to the owner for the item fixed at construction. Errors show nothing to the
 * user.
 */
final class Audio629710TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String lastErrorStr, int lastError) {
		// Only these two error codes keep the error text.
		if (lastError == -3 || lastError == -1) {
			owner.lastBadHtml = lastErrorStr;
		}
	}

	Audio629710TrackInfoDownloadListener(Audio629710 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio629710 owner;
	final AudioItem item;
}
