package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoFallbackTask implements Runnable {

	final Audio629679 activity;
	final AudioItem item;

	TrackInfoFallbackTask(final Audio629679 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a callback with null track info, except the dialog is prepared before the
		// fields are filled.
		activity.removeDialog(3);
		Audio629679.resetTrackInfo(activity);
		Audio629679.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio629679.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
