/*
 * Ties item to a StreamInfoTask2 download for activity. onMetadata passes the item and the
 * downloaded data to activity.showTrackInfo. onError changes nothing on activity besides
 * lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

// Shoutcast task listener for the track info of an item
final class Audio629703TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	final Audio629703 activity;
	final AudioItem item;

	Audio629703TrackDownloadListener(Audio629703 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata data) 
	{
	    activity.showTrackInfo(item, data);
	}
			
	@Override
	public final void onError(String html, int responseCode) {
		// Other codes are dropped. Nothing here dismisses a dialog or tells the user.
		if (responseCode == -3 || responseCode == -1) {  // keep the returned page for these codes
			activity.lastBadHtml = html;
		}
	}
}
