/*
 * Applies the TrackInfo result of a lookup for one AudioItem to an Audio629683 activity and opens
 * dialog 2. onTrackInfo drops currentTask and fills artist, album and year from the result, or
 * with empty strings when the result is null. It blanks the shoutcast text, resets the scroll
 * offset and clears pendingItem before it shows the dialog.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629683TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio629683 audio;
	final AudioItem item;

	Audio629683TrackInfoLoadedCallback(Audio629683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.currentTask = null;
		// The title and description always come from the item, whatever the lookup returned.
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
