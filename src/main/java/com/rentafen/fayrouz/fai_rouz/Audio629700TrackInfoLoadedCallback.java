/*
 * Applies a finished lookup for val$item to this$0 and shows dialog 2. It removes dialog 3, stops
 * the refresh animation, fills the fields from the result and the item, and clears trackInfoItem
 * only after showingTrackInfo is set.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629700TrackInfoLoadedCallback implements TrackInfoCallback
{
	
	final AudioItem val$item;
	
	final Audio629700 this$0;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackInfoTitle = val$item.title;
		// When the lookup returns nothing, the fields are blanked so values from a previously
		// shown item don't appear. All fields are set before dialog 2 is shown.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The stream text is always blanked on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
	
	Audio629700TrackInfoLoadedCallback(Audio629700 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
}
