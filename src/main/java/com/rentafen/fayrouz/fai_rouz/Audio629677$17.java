package com.rentafen.fayrouz.fai_rouz;

final class Audio629677$17
  implements TrackDetailsCallback
{
  final Audio629677 owner;
  final AudioItem item;

  Audio629677$17(Audio629677 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
    this.owner.removeDialog(3);
    Audio629677.access$5300(this.owner);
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
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio629677.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio629677.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
