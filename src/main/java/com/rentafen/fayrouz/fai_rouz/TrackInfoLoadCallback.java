package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio629692 activity;
	final AudioItem it;

	TrackInfoLoadCallback(Audio629692 audio, AudioItem item) {
		activity = audio;
		it = item;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio629692.resetTrackInfoState(activity);
		activity.trackTitle = it.title;

		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = it.description;
		Audio629692.updateTrackInfoLabels(activity);
		activity.showingTrackInfo = true;
		Audio629692.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
