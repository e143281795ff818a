/*
 * Receives the result of a track info fetch for one item and shows it on the outer screen. The
 * progress dialog (id 3) is removed, pendingTask and pendingItem are cleared, the trackInfo fields
 * are filled and the info dialog (id 2) is shown.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629669TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio629669	outer;
	final AudioItem	item;

	Audio629669TrackInfoLoadedCallback(Audio629669 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		// A null result means the fetch failed, so artist, album and year become empty strings and
		// only title and description are shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The dialog reopens scrolled to the top for each new result.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
