/*
 * Listener for one stream info download on Audio629691 that hands any metadata to the owner's
 * showTrackInfo together with the item captured at construction.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629691TrackDownloadListener implements StreamInfoTask2.DownloadListener {

	Audio629691TrackDownloadListener(Audio629691 activity, AudioItem audioItem) {
		super();
		this.owner = activity;
		item = audioItem;
	}
	
	final Audio629691 owner;
	final AudioItem item;

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		// The captured item is passed, so the result is shown for the track it was fetched for.
		owner.showTrackInfo(item, metadata);		
	}

	@Override
	public final void onError(String rawHtml, int errorCode) {
		
		// Only error codes -3 and -1 record the raw HTML on the owner; other failures leave it
		// unchanged.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = rawHtml;
		}

	}

}
