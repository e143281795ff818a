/*
 * Receives the result of a track info lookup for one captured item, copies it into the Audio629691
 * track fields and shows dialog 2. Title and description always come from the item; artist, album
 * and year come from the result when it is not null.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629691TrackInfoLoadedCallback implements TrackInfoCallback {

	Audio629691TrackInfoLoadedCallback(Audio629691 activity, AudioItem audioItem) {
		super();
		this.owner = activity;
		item = audioItem;
	}
	
	final Audio629691 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// The progress UI is cleared before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.trackTitle = item.title;

		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
			
		} else {
			
			// A null trackInfo blanks these fields instead of leaving values from an earlier
			// track.
			owner.trackArtist = ""; 
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";

		owner.trackDescription = item.description;

		// New info is shown from its top.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		// Cleared after every field is set and just before dialog 2 is shown.
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}

}
