/*
 * Fallback display for an Audio629683 activity that opens dialog 2 for one AudioItem without
 * looked-up details. run removes dialog 3, clears currentTask and pendingItem, and copies only
 * title and description from the item. It then resets the scroll offset and sets showingTrackInfo
 * before it shows the dialog.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629683ShowTrackInfoRunnable implements Runnable {
	final Audio629683 audio;
	final AudioItem item;

	Audio629683ShowTrackInfoRunnable(Audio629683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.currentTask = null;
		// Unlike Audio629683TrackInfoLoadedCallback, the pending item is cleared here before the track-info fields are filled.
		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;
		// These are always blank here; only the title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
