/*
 * Fills the Audio629692 track fields from a finished lookup and shows dialog 2. Title and
 * description always come from the item given to the constructor; artist, album and year come from
 * the result, or are blank strings when it is null. The Shoutcast text is always blanked and
 * trackInfoTask and pendingTrackItem are dropped.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629692TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio629692 activity;
	final AudioItem it;

	Audio629692TrackInfoLoadedCallback(Audio629692 audio, AudioItem item) {
		activity = audio;
		it = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = it.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = it.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
