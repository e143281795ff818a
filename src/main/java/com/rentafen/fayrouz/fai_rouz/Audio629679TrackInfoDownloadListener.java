/*
 * Download listener for Audio629679. It forwards stream metadata, together with the item it was
 * built for, to showTrackInfo, and records the returned HTML for failures of selected types.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629679TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {

	final Audio629679 activity;
	final AudioItem item;

	Audio629679TrackInfoDownloadListener(final Audio629679 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String s, final int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if ((i == -3) || (i == -1)) {
			activity.lastBadHtml = s;
		}
	}
}
