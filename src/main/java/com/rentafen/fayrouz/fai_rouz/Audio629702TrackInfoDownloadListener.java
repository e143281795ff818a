/*
 * Connects one StreamInfoTask2 download to activity for the stored item. On success,
 * activity.showTrackInfo gets the item and the metadata. On failure, only lastBadHtml may change,
 * and no dialog is closed here.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Passes downloaded stream metadata to the activity for display.
 */
final class Audio629702TrackInfoDownloadListener 
	implements StreamInfoTask2.DownloadListener {
	final Audio629702 activity;
	final AudioItem item;
	
	Audio629702TrackInfoDownloadListener(Audio629702 context, AudioItem audioItem) {
		activity = context;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String badHtml, int reason) {
		// Only reasons -3 and -1 keep the returned HTML. Other codes are ignored.
		if (reason == -3 || reason == -1) {
			activity.lastBadHtml = badHtml;
		}
	}
}
