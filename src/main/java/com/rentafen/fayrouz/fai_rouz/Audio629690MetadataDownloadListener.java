/*
 * Connects one stream info download to its Audio629690 owner: metadata is shown through
 * showTrackInfo for the item captured at construction, and certain error codes store the HTML.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629690MetadataDownloadListener implements StreamInfoTask2.DownloadListener {
	final AudioItem item;
	Audio629690MetadataDownloadListener(Audio629690 owner, AudioItem localItem) { this.owner = owner; item = localItem; }
	@Override
	public final void onMetadata(ShoutcastMetadata data)
	{ owner.showTrackInfo(item, data); }
	@Override
	public final void onError(String html, int result)
	{
		switch(result)
		{
			// Only results -3 and -1 keep the returned HTML in owner.lastBadHtml; other codes are
			// ignored.
			case -3: case -1:
				owner.lastBadHtml = html; break;
		}
	}
	final Audio629690 owner; 
}
