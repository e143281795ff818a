/*
 * Forwards one stream info download on Audio629693: errors may record the returned HTML in
 * lastBadHtml, and metadata goes to showTrackInfo.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Stream info callback for one item; a result is shown through showTrackInfo for that captured
 * item.
 */
final class Audio629693TrackDownloadListener implements StreamInfoTask2.DownloadListener {
  final Audio629693 this$0;
  final AudioItem val$audioItem;
  
  Audio629693TrackDownloadListener(Audio629693 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$audioItem = item;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML; other errors leave lastBadHtml unchanged.
    if (code == -3 || code == -1) {
      this.this$0.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    // The item captured at construction is passed, not the activity's current trackInfoItem, so a
    // late result still names the track it was fetched for.
    this.this$0.showTrackInfo(this.val$audioItem, metadata);
  }
}
