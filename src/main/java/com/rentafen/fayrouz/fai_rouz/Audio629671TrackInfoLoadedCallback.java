/*
 * Receives the result of a track info lookup for one playlist item and shows it on the Audio629671
 * activity. It fills the activity's track info fields from the item and, when present, from the
 * returned TrackInfo. It then clears the running task and the pending item and opens dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629671TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio629671 activity;
	final AudioItem item;

	Audio629671TrackInfoLoadedCallback(Audio629671 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first so it is not left open under dialog 2.
		this.activity.removeDialog(3);

		// The finished task is dropped so the activity no longer refers to it.
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;

		// A null trackInfo leaves artist, album and year blank instead of holding values from an
		// earlier item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.trackInfoScrollY = 0;

		// The flag is set before showDialog(2) so that the dialog can read it.
		this.activity.showingTrackInfo = true;

		this.activity.pendingTrackInfoItem = null;
		this.activity.showDialog(2);
	}
}
