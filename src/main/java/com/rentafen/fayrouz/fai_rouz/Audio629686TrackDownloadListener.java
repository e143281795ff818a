/*
 * Sends a stream metadata lookup for one AudioItem back to the Audio629686 activity held in owner.
 * Metadata goes to showTrackInfo with that item, and the statuses -3 and -1 store the given HTML
 * in lastTrackInfoHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629686TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio629686 owner;
	final AudioItem item;

	Audio629686TrackDownloadListener(Audio629686 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
		owner.showTrackInfo(item, shoutcastMetadata);
	}

	@Override
	public final void onError(String html, int status) {
		// Only status -3 or -1 stores the HTML on the owner. Other statuses are ignored.
		if (status == -3 || status == -1) {
			owner.lastTrackInfoHtml = html;
		}
	}
}
