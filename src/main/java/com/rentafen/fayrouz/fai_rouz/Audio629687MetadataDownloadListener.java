/*
 * Passes the results of a StreamInfoTask2 download for one AudioItem back to its Audio629687:
 * metadata goes to showTrackInfo, and some errors keep their html.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629687MetadataDownloadListener implements StreamInfoTask2.DownloadListener
{
	final Audio629687 outer;
	final AudioItem item;

	Audio629687MetadataDownloadListener(Audio629687 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata)
	{
		// The item fixed at construction is shown, not whatever item the outer object holds now.
		this.outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the html. Any other code keeps the previous
		// lastTrackInfoHtml.
		if (code == -3 || code == -1)
			this.outer.lastTrackInfoHtml = html;
	}

}
