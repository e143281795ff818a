/*
 * Runnable that opens the track info dialog on the Audio629670 activity using only the playlist
 * item's title and description, with every other track field blanked.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629670TrackInfoFallbackTask implements Runnable {
    final Audio629670 activity;
	final AudioItem item;
	
	Audio629670TrackInfoFallbackTask(Audio629670 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This ends in the same state as TrackInfoReceiver with a null result, except that
		// the pending item is cleared before the fields are set.
		activity.removeDialog(3);
		// Both references are dropped, so the activity no longer holds the finished task or the
		// item that was waiting on it.
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;

		// Show track info with what info is available from the playlist
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
