package com.rentafen.fayrouz.fai_rouz;

final class MetadataDownloadListener implements MetadataDownloader.DownloadListener {

	final Audio629671 activity;
	final AudioItem item;

	MetadataDownloadListener(Audio629671 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataDownloaded(ShoutcastMetadata shoutcastMetadata) {
		Audio629671.showTrackInfo(this.activity, this.item, shoutcastMetadata);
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
