/*
 * Shows dialog 2 for an item when no looked-up details are available. run() removes the progress
 * dialog, clears trackInfoTask and pendingTrackInfoItem, writes the fields, and sets
 * showingTrackInfo just before showDialog(2).
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629703ShowTrackInfoRunnable implements Runnable {
	final Audio629703 activity;
	final AudioItem item;

	Audio629703ShowTrackInfoRunnable(Audio629703 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		activity.removeDialog(3);  // track info progress dialog
		
		// the lookup is over
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Shows the title and description only; artist, album, year and stream fields stay
		// empty.
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);  // track info dialog
	}
}
