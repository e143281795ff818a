/*
 * Runnable bound to one Audio629693 and one AudioItem; running it removes dialog 3 and drops the
 * activity's trackInfoTask and trackInfoItem before dialog 2 is shown.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629693ShowTrackInfoRunnable
  implements Runnable
{
  final Audio629693 this$0;
  final AudioItem val$audioItem;
  
  Audio629693ShowTrackInfoRunnable(Audio629693 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$audioItem = item;
  }
  
  /**
   * Shows the same dialog as a successful lookup, but with only the item's title and description.
   * Artist, album, year and Shoutcast text are blanked.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    // Cleared here before the fields are filled; the loaded callback clears it only just before
    // showDialog(2).
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
