/*
 * Closes dialog 3 on the given activity, clears its info task and trackInfoItem, and fills the
 * track-info fields from the item's title and description, blanking artist, album, year and
 * shoutcastInfo, before showing dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoEmptyRunnable implements Runnable {
	final Audio629702 activity;
	final AudioItem item;
	TrackInfoEmptyRunnable(Audio629702 c, AudioItem i) {
		activity = c;
		item = i;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.shoutcastInfo = "";
		activity.trackDescription = item.description;
		// Resets the scroll offset so the info dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
