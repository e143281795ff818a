/*
 * Passes stream metadata for one item to its owner's showTrackInfo; on an error with code -3 or -1
 * it records the URL in the owner's lastBadHtml, and other codes are ignored.
 */
package com.rentafen.fayrouz.fai_rouz;

/** Download listener for the metadata of a track */
final class Audio629706DownloadListener
    implements StreamInfoTask2.DownloadListener
{
    final Audio629706      owner;
    final AudioItem item;
    
    Audio629706DownloadListener( Audio629706 owner, AudioItem item )
    {
        this.owner  = owner;
        this.item  = item;
    }

   @Override public final void onMetadata(ShoutcastMetadata metadata)
    {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override public final void onError(String url, int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)   this.owner.lastBadHtml = url;
    }
}
