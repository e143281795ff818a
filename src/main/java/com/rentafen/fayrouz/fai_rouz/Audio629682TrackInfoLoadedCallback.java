/*
 * Turns the TrackInfo result of a lookup for one AudioItem into dialog 2 on an Audio629682
 * activity. onTrackInfo clears trackInfoTask and pendingTrackInfoItem. It takes title and
 * description from the item and artist, album and year from the result, then empties the shoutcast
 * text and resets the scroll offset before the dialog is shown.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629682TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio629682 audio;
	final AudioItem item;

	Audio629682TrackInfoLoadedCallback(Audio629682 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// With no track info, the artist, album and year are blank, so only the title and
		// description show.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog so the dialog is built in track-info mode.
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
