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
		// updateActionButtons() runs before showingTrackInfo is set.
		activity.removeDialog(3);
		activity.destroyGetTrackInfoThread();
		activity.updateActionButtons();

		// Show track info with what info is available from the playlist
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
