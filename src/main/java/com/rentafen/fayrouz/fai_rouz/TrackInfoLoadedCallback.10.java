package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoLoadedCallback implements TrackDetailsCallback {
    final Audio629708 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio629708 audio, AudioItem item) { this.audio = audio; this.item= item;}
	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Dialog 3 is removed first. Dialog 2 is shown last, after every trackInfo field and
		// showingTrackInfo are set.
		audio.removeDialog(3);
		Audio629708.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// Null details still show the dialog, with artist, album and year blank.
		if (details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
			
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio629708.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio629708.access$5500(audio);
		audio.showDialog(2);
	}
}
