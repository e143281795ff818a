package com.rentafen.fayrouz.fai_rouz;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio629692 activity;
	final AudioItem it;
	ShowTrackInfoRunnable(Audio629692 audio, AudioItem item) {
		activity = audio;
		it = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio629692.resetTrackInfoState(activity);
		Audio629692.prepareTrackInfoDialog(activity);
		activity.trackTitle = it.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = it.description;
		Audio629692.updateTrackInfoLabels(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
