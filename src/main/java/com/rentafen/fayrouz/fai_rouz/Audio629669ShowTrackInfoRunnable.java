/*
 * Shows the track info dialog (id 2) for one item with only its title and description, after
 * closing the progress dialog (id 3) and clearing pendingTask and pendingItem on the outer screen.
 * The metadata rows are set to empty strings so they stay hidden.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629669ShowTrackInfoRunnable implements Runnable {
	final Audio629669	outer;
	final AudioItem	item;

	Audio629669ShowTrackInfoRunnable(Audio629669 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		
		outer.pendingItem = null;
		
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
