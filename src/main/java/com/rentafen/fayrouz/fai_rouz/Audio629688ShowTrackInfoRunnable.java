/*
 * Shows dialog 2 for one captured item with only its title and description, after removing dialog
 * 3 and dropping the activity's trackInfoLoader and pending item.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629688ShowTrackInfoRunnable implements Runnable {
   final Audio629688 activity;
   final AudioItem item;

   Audio629688ShowTrackInfoRunnable(Audio629688 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same display path as Audio629688TrackInfoLoadedCallback but without track info. The pending item is cleared
      // before the fields are refilled.
      this.activity.removeDialog(3);
      this.activity.trackInfoLoader = null;
      this.activity.pendingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // Blank strings rather than null, so artist, album, year and stream text from an earlier
      // item cannot show through.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Reset so the new text opens at the top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
