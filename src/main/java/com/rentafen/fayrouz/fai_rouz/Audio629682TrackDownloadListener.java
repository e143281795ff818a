/*
 * Passes a stream metadata lookup result for one fixed AudioItem to Audio629682.showTrackInfo. For
 * error codes -3 and -1 it stores the first onError argument in the activity's lastTrackInfoHtml,
 * and for every other code it leaves that field unchanged.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Forwards metadata results for one item to the Audio629682 activity.
 */
final class Audio629682TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio629682 audio;
	final AudioItem item;

	Audio629682TrackDownloadListener(Audio629682 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String filename, int error) {
		// Only these two codes store the filename. Other error codes are ignored.
		if ((error == -3) || (error == -1)) {
			audio.lastTrackInfoHtml = filename;
		}
	}
}
