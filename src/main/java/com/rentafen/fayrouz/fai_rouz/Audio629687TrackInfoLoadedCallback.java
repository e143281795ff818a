/*
 * Takes the result of a track-info lookup for one AudioItem, copies it into Audio629687's display
 * fields and shows dialog 2. It uses artist, album and year from the TrackInfo when one arrives.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629687TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audio629687 outer;

	Audio629687TrackInfoLoadedCallback(Audio629687 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		outer.removeDialog(3);

		this.outer.infoTask = null;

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

		// The Shoutcast field is always emptied on this path, even when trackInfo is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		this.outer.trackInfoScrollY = 0;

		this.outer.showingTrackInfo = true;

		// pendingItem is cleared only after the fields are filled.
		this.outer.pendingItem = null;

		this.outer.showDialog(2);

	}

}
