/*
 * Sends the result of a stream metadata lookup for one AudioItem back to an Audio629683 activity.
 * onMetadata calls showTrackInfo with the item held in the item field. onError stores the given
 * text in lastErrorHtml only for codes -3 and -1.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Bound to one item, so the metadata is always applied to the item captured at creation.
 */
final class Audio629683TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio629683 audio;

	Audio629683TrackDownloadListener(Audio629683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
		audio.showTrackInfo(item, shoutcastMetadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Keep the HTML of error responses.
		if ((responseCode == -3) || (responseCode == -1)) {
			audio.lastErrorHtml = html;
		}
	}

	final AudioItem item;
}
