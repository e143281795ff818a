/*
 * Applies a finished lookup for item to activity and shows dialog 2. Dialog 3 is removed and
 * infoTask is cleared first. Title and description come from item, and artist, album and year come
 * from ti, or are blank when ti is null. shoutcastInfo is always blanked, and trackInfoItem is
 * cleared just before the dialog is shown.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629702TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio629702 activity;
	final AudioItem item;
	Audio629702TrackInfoLoadedCallback(Audio629702 c, AudioItem i) {
		activity = c;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackArtist = ti.artist;
			activity.trackAlbum = ti.album;
			activity.trackYear = ti.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.shoutcastInfo = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
