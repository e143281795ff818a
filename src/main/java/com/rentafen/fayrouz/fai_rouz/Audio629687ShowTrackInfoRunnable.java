/*
 * Fills Audio629687's track-info fields from one AudioItem, then replaces dialog 3 with dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * This shows only the item's title and description, with the other fields blank. Unlike
 * Audio629687TrackInfoLoadedCallback, it clears the pending item before filling them.
 */
final class Audio629687ShowTrackInfoRunnable implements Runnable
{
	final Audio629687 outer;
	final AudioItem item;

	Audio629687ShowTrackInfoRunnable(Audio629687 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		this.outer.infoTask = null;

		this.outer.pendingItem = null;

		// show what we have gathered
		outer.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text are emptied so values left from an earlier item
		// do not show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The scroll position goes back to the top so the new text does not open at the old item's
		// offset.
		this.outer.trackInfoScrollY = 0;

		this.outer.showingTrackInfo = true;

		this.outer.showDialog(2);
	}
}
