/*
 * Copies a finished track info lookup, plus the item's title and description, into the activity's
 * track info fields, clears its pending task and item, then removes dialog 3 and shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audio629670 activity;
	final AudioItem item;
	
	TrackInfoReceiver(Audio629670 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so dialog 2 still opens
		// with the item's title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear =  "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
