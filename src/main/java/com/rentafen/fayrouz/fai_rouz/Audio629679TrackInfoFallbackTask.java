/*
 * Runnable that opens the Audio629679 track-info dialog using only the AudioItem's title and
 * description, without any looked-up details.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629679TrackInfoFallbackTask implements Runnable {

	final Audio629679 activity;
	final AudioItem item;

	Audio629679TrackInfoFallbackTask(final Audio629679 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a callback with null track info, except the pending item is cleared before
		// the fields are filled.
		activity.removeDialog(3);
		// currentTask and pendingTrackItem are both dropped, so no finished lookup stays
		// referenced.
		activity.currentTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 for the new track.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
