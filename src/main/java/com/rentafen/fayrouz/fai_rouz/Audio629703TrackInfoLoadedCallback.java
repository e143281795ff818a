/*
 * Writes a finished lookup for item into activity's track info fields and opens dialog 2. It
 * clears trackInfoTask, takes title and description from item and artist, album and year from
 * info, and clears pendingTrackInfoItem only after showingTrackInfo is set.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629703TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio629703 activity;
	final AudioItem item;

	Audio629703TrackInfoLoadedCallback(Audio629703 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		// The progress dialog is removed first, so track info dialog 2 isn't shown over it.
		activity.removeDialog(3);  // track info progress dialog
		
		activity.trackInfoTask = null;
		
		activity.trackInfoTitle = item.title;
		// Without info, the fields get empty strings rather than null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The stream text is always blanked on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// The new text is shown from its top.
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);  // track info dialog
	}
}
