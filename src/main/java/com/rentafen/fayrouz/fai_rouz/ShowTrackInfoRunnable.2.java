package com.rentafen.fayrouz.fai_rouz;

/**
 * This shows only the item's title and description, with the other fields blank. Unlike
 * TrackInfoLoadedCallback, it runs access$5500 before filling them.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio629687 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio629687 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Audio629687.access$5300(this.outer);

		Audio629687.access$5500(this.outer);

		// show what we have gathered
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio629687.access$5100(this.outer);

		this.outer.showingTrackInfo = true;

		this.outer.showDialog(2);
	}
}
