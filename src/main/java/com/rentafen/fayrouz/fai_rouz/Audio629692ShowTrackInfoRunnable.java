/*
 * Removes dialog 3, drops the activity's trackInfoTask and pendingTrackItem, and shows dialog 2
 * for the item given to the constructor, using only its title and description and blanking artist,
 * album, year and Shoutcast text.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629692ShowTrackInfoRunnable implements Runnable {
	final Audio629692 activity;
	final AudioItem it;
	Audio629692ShowTrackInfoRunnable(Audio629692 audio, AudioItem item) {
		activity = audio;
		it = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = it.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = it.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
