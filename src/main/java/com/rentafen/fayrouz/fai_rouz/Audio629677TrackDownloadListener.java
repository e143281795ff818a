/*
 * Listener bound to one Audio629677 activity and one AudioItem. Metadata is passed on to
 * showTrackInfo with that item, and an error only ever writes the response text to lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629677TrackDownloadListener
  implements StreamInfoTask2.DownloadListener
{
  final Audio629677 owner;
  final AudioItem item;

  Audio629677TrackDownloadListener(Audio629677 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Only error codes -3 and -1 keep the response body in lastBadHtml. Other failures are
    // ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = response;
  }
}
