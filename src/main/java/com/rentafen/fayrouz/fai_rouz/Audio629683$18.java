package com.rentafen.fayrouz.fai_rouz;

final class Audio629683$18 implements Runnable {
	final Audio629683 audio;
	final AudioItem item;

	Audio629683$18(Audio629683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Unlike Audio629683$17, prepareTrackInfoDialog() runs here before the track-info fields are filled.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		// These are always blank here; only the title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
