/*
 * Applies the TrackInfo result of a lookup for one AudioItem to an Audio629686 activity.
 * onTrackInfo removes dialog 3 and drops infoTask. It fills title and description from the item
 * and artist, album and year from the result, blanks the shoutcast text, resets the scroll offset
 * and clears pendingItem, and then shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629686TrackInfoLoadListener implements TrackInfoCallback {
	final Audio629686 owner;
	final AudioItem item;

	Audio629686TrackInfoLoadListener(Audio629686 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with empty artist, album and year and the item's
		// own title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
