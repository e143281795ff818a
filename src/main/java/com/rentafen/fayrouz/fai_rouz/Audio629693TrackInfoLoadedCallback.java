/*
 * Turns a finished track info lookup for one captured AudioItem into the Audio629693 track fields
 * and shows dialog 2. The title and description always come from the captured item, whatever the
 * result holds.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629693TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio629693 this$0;
  final AudioItem val$audioItem;
  
  Audio629693TrackInfoLoadedCallback(Audio629693 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 and the running lookup are dropped before dialog 2 is shown with the new values.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    // Without track info, artist, album and year are blanked so values from an earlier item are
    // not shown. The Shoutcast text is always cleared.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    // Reset to 0 so the new text opens at the top.
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    // Cleared only after every field is set, just before dialog 2 is shown.
    this.this$0.trackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
