/*
 * Fills Audio629677's track-info fields from the AudioItem alone and requests dialog 2. Artist,
 * album, year and Shoutcast text become empty strings, and trackInfoScrollY goes back to 0. The
 * lookup task reference is dropped, so no fetch stays recorded.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629677ShowTrackInfoRunnable
  implements Runnable
{
  final Audio629677 owner;
  final AudioItem item;

  Audio629677ShowTrackInfoRunnable(Audio629677 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the same fields as Audio629677TrackInfoLoadedCallback with null details, except the pending track is
    // cleared before the fields are set, not after the scroll position is reset.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrack = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
