/*
 * Links one stream info download to its Audio629695 activity and the item it was started for;
 * metadata is shown through showTrackInfo for that item, and two error codes store the page.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Receives the results of a stream info download for an AudioItem.
 */
final class Audio629695TrackDownloadListener implements StreamInfoTask2.DownloadListener {
	
	/**
	 * Keeps the activity and the item whose stream info was requested.
	 */
	Audio629695TrackDownloadListener(Audio629695 paramAudio, AudioItem paramAudioItem)
	  {
	      outer = paramAudio;
	      item = paramAudioItem;
	  }

	@Override
	public void onMetadata(ShoutcastMetadata paramShoutcastMetadata)
	{
		// The captured item is used, so the result is shown for the track that was asked about.
		outer.showTrackInfo(item, paramShoutcastMetadata);
	}

	@Override
	public void onError(String paramString, int paramInt)
	{
		// keep the page for the failure codes -3 and -1
		if ((paramInt == -3) || (paramInt == -1))
        outer.lastBadHtml = paramString;
	}

  
    final Audio629695 outer;
    final AudioItem item;
  
}
