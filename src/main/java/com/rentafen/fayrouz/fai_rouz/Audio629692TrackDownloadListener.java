/*
 * Routes one stream info download back to Audio629692; metadata is shown through displayTrackInfo
 * for the item given to the constructor.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629692TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio629692 activity;
	final AudioItem it;

	Audio629692TrackDownloadListener(Audio629692 audio, AudioItem item) {
		activity = audio;
		it = item;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata scm) {
		activity.displayTrackInfo(it, scm);
	}

	/**
	 * Codes -3 and -1 keep the received HTML on the activity; other codes are ignored.
	 */
	@Override
	public final void onError(String ht, int err) {
		switch (err) {
			case -3:
			case -1:
				activity.lastBadHtml = ht;
				break;
		}
	}
}
