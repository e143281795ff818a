package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio629702 activity;
	final AudioItem item;
	TrackInfoLoadedCallback(Audio629702 c, AudioItem i) {
		activity = c;
		item = i;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		activity.removeDialog(3);
		activity.hideTrackInfoLoading();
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
		activity.prepareTrackInfoView();
		activity.showingTrackInfo = true;
		activity.resetDialogState();
		activity.showDialog(2);
	}
}
