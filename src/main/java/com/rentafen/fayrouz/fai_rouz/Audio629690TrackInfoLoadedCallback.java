/*
 * Turns a finished track info lookup for one captured item into the owner's track info fields and
 * shows dialog 2 once dialog 3 is gone. The item supplies title and description, the result
 * supplies artist, album and year, and the Shoutcast text is always blanked before the owner's
 * infoTask and pendingItem are dropped.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629690TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item; 
	Audio629690TrackInfoLoadedCallback(Audio629690 owner, AudioItem localItem) { this.owner = owner; 
		item = localItem; }
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings, so values from a previously
		// shown item are not left behind.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
final Audio629690 owner; 
}
