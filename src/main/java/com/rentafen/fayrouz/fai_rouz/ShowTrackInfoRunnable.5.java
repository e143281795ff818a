package com.rentafen.fayrouz.fai_rouz;

/**
 * Same steps as TrackInfoLoadedCallback with null details, except access$5500 runs before the
 * fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio629708 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio629708 audio, AudioItem item) { this.audio = audio; this.item=item;}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio629708.access$5300(audio);
		Audio629708.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio629708.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
