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
		Audio629683.access$5300(audio);
		// Unlike Audio629683$17, access$5500 runs here before the track-info fields are filled.
		Audio629683.access$5500(audio);

		audio.trackInfoTitle = item.title;
		// These are always blank here; only the title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio629683.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
