package com.rentafen.fayrouz.fai_rouz;

final class Audio629677$18
  implements Runnable
{
  final Audio629677 owner;
  final AudioItem item;

  Audio629677$18(Audio629677 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the same fields as Audio629677$17 with null details, except prepareTrackInfoDialog() runs before
    // the fields are set, not after refreshTrackInfoViews().
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
