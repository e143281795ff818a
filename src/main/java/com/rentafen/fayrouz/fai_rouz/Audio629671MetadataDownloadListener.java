/*
 * Forwards the outcome of a stream info download for one playlist item to the Audio629671
 * activity. Metadata is shown through showTrackInfo with the item, and some errors leave the
 * returned HTML in lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629671MetadataDownloadListener implements StreamInfoTask2.DownloadListener {

	final Audio629671 activity;
	final AudioItem item;

	Audio629671MetadataDownloadListener(Audio629671 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
		this.activity.showTrackInfo(this.item, shoutcastMetadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the returned HTML on the activity; other errors are
		// dropped.
		if (responseCode == -3 || responseCode == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
