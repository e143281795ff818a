/*
 * Opens dialog 2 on an Audio629682 activity for one AudioItem when no looked-up details are
 * available. run removes dialog 3 and drops trackInfoTask and pendingTrackInfoItem. It fills title
 * and description from the item, blanks the other fields and resets the scroll offset before it
 * shows the dialog.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629682ShowTrackInfoRunnable implements Runnable {
	final Audio629682 audio;
	final AudioItem item;

	Audio629682ShowTrackInfoRunnable(Audio629682 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the callback path, but the lookup fields are always left blank.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Must be set before showDialog(2) builds the dialog.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
