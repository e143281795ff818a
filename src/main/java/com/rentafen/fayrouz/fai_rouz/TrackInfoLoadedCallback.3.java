package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio629679 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio629679 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Reset runs before the fields are filled. A null trackInfo leaves artist, album and year
		// empty. Title and description always come from the item.
		activity.removeDialog(3);
		Audio629679.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio629679.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Views are updated before the dialog is prepared and shown.
		Audio629679.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
