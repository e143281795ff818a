package com.rentafen.fayrouz.fai_rouz;

final class ShowFallbackTrackInfoRunnable implements Runnable {

	final Audio629671 activity;
	final AudioItem item;

	ShowFallbackTrackInfoRunnable(Audio629671 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as TrackInfoLoadedCallback with no track info, but
		// the pending item is cleared before the fields are set.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;

		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.trackInfoScrollY = 0;

		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}
}
