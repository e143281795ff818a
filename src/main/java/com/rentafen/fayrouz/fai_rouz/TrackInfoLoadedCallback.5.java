package com.rentafen.fayrouz.fai_rouz;

final class TrackInfoLoadedCallback implements TrackInfoCallback2
{
	final AudioItem item;
	final Audio629687 outer;

	TrackInfoLoadedCallback(Audio629687 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		outer.removeDialog(3);

		Audio629687.access$5300(this.outer);

		outer.trackInfoTitle = item.title;

		// With no trackInfo, artist, album and year are cleared so that values from an earlier
		// item do not show.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio629687.access$5100(this.outer);

		this.outer.showingTrackInfo = true;

		Audio629687.access$5500(this.outer);

		this.outer.showDialog(2);

	}

}
