/*
 * Callback that copies fetched track details into fields of an Audio629710, then replaces dialog 3
 * with dialog 2 to show them.
 */
package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoLoadedListener implements TrackInfoCallback {

	TrackInfoLoadedListener(Audio629710 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// The title and description always come from the AudioItem. Artist, album and year come
		// from trackInfo, or become empty strings rather than null when trackInfo is null.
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
		// The pending item is cleared once the fields are set, just before the dialog shows.
		owner.pendingInfoItem = null;
		owner.showDialog(2);
	}
	
	final Audio629710 owner;
	final AudioItem item;
}
