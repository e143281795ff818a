/*
 * Opens the info dialog for val$item when no details could be looked up. run() removes dialog 3,
 * stops the refresh animation and clears trackInfoItem before filling the fields, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629700ShowTrackInfoRunnable implements Runnable
{
	
	final AudioItem val$item;
	
	final Audio629700 this$0;
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackInfoItem = null;
		// Shows the item's title and description with every looked-up field blank, so nothing from
		// an earlier item carries over.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Scroll 0 starts the text at its top.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	Audio629700ShowTrackInfoRunnable(Audio629700 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
}
