/*
 * Hands the results of a stream info download for one playlist item back to the Audio629670
 * activity. Metadata is forwarded with the item to onAudioMetadata, and some errors leave the file
 * name on the activity.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629670TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio629670 activity;
	final AudioItem item;
	
	Audio629670TrackDownloadListener(Audio629670 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
		activity.onAudioMetadata(item, shoutcastMetadata);
	}

	@Override
	public final void onError(String fileName, int statusCode) {
		// Only status codes -3 and -1 record the file name as lastUrl. All other codes are
		// ignored.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastUrl = fileName;
		}
	}
}
