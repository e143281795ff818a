/*
 * Receives a StreamInfoTask2 download for val$item on behalf of this$0. Metadata is passed to
 * this$0.showTrackInfo with the item, and errors only record url in lastBadUrl for the codes in
 * the switch.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629700TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
	
	final AudioItem val$item;
	
	final Audio629700 this$0;
	
	@Override
	public final void onMetadata(ShoutcastMetadata metadata)
	{
		this$0.showTrackInfo(val$item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes -1 and -3 record the URL in lastBadUrl. Any other code is ignored.
		switch (errorCode)
		{
		case -1: 
		case -3: 
			this$0.lastBadUrl = url;
			break;
		}
	}
	
	Audio629700TrackDownloadListener(Audio629700 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
}
