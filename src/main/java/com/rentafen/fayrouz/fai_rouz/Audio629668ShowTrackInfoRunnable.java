/*
 * Shows the track info dialog (id 2) for one item with only its title and description, after
 * closing the progress dialog (id 3) and clearing the outer screen's fetch state. Artist, album,
 * year and stream text are set to empty strings so those rows stay hidden.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629668ShowTrackInfoRunnable implements Runnable {
	final Audio629668	outer;
	final AudioItem	item;

	Audio629668ShowTrackInfoRunnable(Audio629668 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		
		outer.pendingTrackInfoItem = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// New info always opens scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
