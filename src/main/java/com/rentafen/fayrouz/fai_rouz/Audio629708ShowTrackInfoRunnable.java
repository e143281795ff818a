/*
 * Swaps progress dialog 3 for track info dialog 2 when no details are available for an item. Only
 * the item's title and description carry over. Artist, album, year and Shoutcast text become empty
 * strings, and the scroll offset returns to 0.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Same steps as Audio629708TrackInfoLoadedCallback with null details, except the pending track is cleared before the
 * fields are set.
 */
final class Audio629708ShowTrackInfoRunnable implements Runnable {
    final Audio629708 audio;
    final AudioItem item;

    Audio629708ShowTrackInfoRunnable(Audio629708 audio, AudioItem item) { this.audio = audio; this.item=item;}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// A zero offset opens the dialog's text at the top instead of where an earlier track's
		// info was left.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
