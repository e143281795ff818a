/*
 * Runnable bound to an Audio629691 and one AudioItem that replaces the owner's track fields with
 * the item's title and description, blanks the rest and shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629691ShowTrackInfoRunnable implements Runnable {

	Audio629691ShowTrackInfoRunnable(Audio629691 activity, AudioItem audioItem) {
		super();
		this.owner = activity;
		item = audioItem;
	}
	
	final Audio629691 owner;
	final AudioItem item;

	@Override
	public final void run() 
	{
		// This is the same as Audio629691TrackInfoLoadedCallback with no track info, but the pending item is cleared
		// before the fields are filled.
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		owner.pendingTrackInfoItem = null;
		
		owner.trackTitle = item.title;
		// Blank strings instead of null, so values from an earlier item are not kept.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		// New info is shown from its top.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;						
		owner.showDialog(2);
	}

}
