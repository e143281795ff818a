/*
 * Routes one stream info download back to its activity. Metadata goes to showTrackInfoDialog
 * together with the item captured at construction, and selected error codes record the returned
 * HTML.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629688TrackDownloadListener implements StreamInfoTask2.DownloadListener {
   final Audio629688 activity;
   final AudioItem item;

   Audio629688TrackDownloadListener(Audio629688 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(ShoutcastMetadata metadata) {
      // The captured item is passed, so the result stays tied to the track it was fetched for.
      this.activity.showTrackInfoDialog(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the HTML. Other codes leave lastBadHtml unchanged.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
