/*
 * Forwards the results of a StreamInfoTask2 metadata fetch for one item to the Audio629707
 * activity. Metadata goes to showTrackInfo with the item, and error HTML is kept in lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629707TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio629707         audio;
	final AudioItem            item;
	
	Audio629707TrackDownloadListener(Audio629707 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata md) {
    	audio.showTrackInfo(item, md);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only these two response codes keep the HTML; all others are ignored.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
