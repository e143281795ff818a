/*
 * Turns a finished track info lookup for one captured item into the activity's track info fields
 * and then shows dialog 2. Artist, album and year come from the result when there is one. The
 * title and description always come from the item, and the stream text is always blank.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629688TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio629688 activity;
   final AudioItem item;

   Audio629688TrackInfoLoadedCallback(Audio629688 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // State is cleared first so nothing from a previous item shows through.
      this.activity.removeDialog(3);
      this.activity.trackInfoLoader = null;
      this.activity.trackInfoTitle = this.item.title;
      // With no info, the artist, album and year fields are blank strings rather than null.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      // Set before showDialog(2), which fills the dialog only while it is set.
      this.activity.showingTrackInfo = true;
      // Cleared after the fields are filled and just before the dialog is shown, unlike the
      // runnable that clears it first.
      this.activity.pendingTrackInfoItem = null;
      this.activity.showDialog(2);
   }
}
