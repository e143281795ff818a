package com.rentafen.fayrouz.fai_rouz;

/**
 * This shows only the item's title and description, with the other fields blank. Unlike
 * Audio629687TrackInfoLoadedCallback, it runs prepareTrackInfoDialog() before filling them.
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

		this.outer.resetTrackInfo();

		this.outer.prepareTrackInfoDialog();

		// show what we have gathered
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		this.outer.refreshTrackInfoViews();

		this.outer.showingTrackInfo = true;

		this.outer.showDialog(2);
	}
}
