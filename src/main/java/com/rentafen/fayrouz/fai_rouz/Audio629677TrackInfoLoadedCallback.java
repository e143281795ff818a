/*
 * Copies a TrackInfo result for one AudioItem into Audio629677's track-info fields and then
 * requests dialog 2. Title and description always come from the item, the Shoutcast text is always
 * emptied, and trackInfoScrollY returns to 0. trackInfoTask and pendingTrack are both cleared.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629677TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio629677 owner;
  final AudioItem item;

  Audio629677TrackInfoLoadedCallback(Audio629677 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo details)
  {
    // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    if (details != null)
    {
      this.owner.trackInfoArtist = details.artist;
      this.owner.trackInfoAlbum = details.album;
      this.owner.trackInfoYear = details.year;
    }
    else
    {
      // Null details clear artist, album and year, so values from a previously shown track are not
      // displayed.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Emptied on both branches, so Shoutcast text from an earlier lookup never shows with this
    // result.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrack = null;
    this.owner.showDialog(2);
  }
}
