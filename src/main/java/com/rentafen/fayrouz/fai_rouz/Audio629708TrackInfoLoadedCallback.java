/*
 * Completes a track info lookup for one item. It closes progress dialog 3 and fills the owner's
 * fields: title and description from the item, and artist, album and year from the TrackInfo. It
 * clears the task and the pending track, then opens info dialog 2 with the scroll at the top.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629708TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629708 audio;
    final AudioItem item;

    Audio629708TrackInfoLoadedCallback(Audio629708 audio, AudioItem item) { this.audio = audio; this.item= item;}
	@Override
	public final void onTrackInfo(TrackInfo details) {
		// Dialog 3 is removed first. Dialog 2 is shown last, after every trackInfo field and
		// showingTrackInfo are set.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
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
		// Shoutcast text is blanked on every call, so text from an earlier live-stream lookup does
		// not carry over into this dialog.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(2);
	}
}
