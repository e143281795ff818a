/*
 * Links item to a StreamInfoTask2 download for this$0. onMetadata hands the item and the
 * downloaded metadata to this$0.showTrackInfo. onError neither closes a dialog nor shows a
 * message.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629704TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio629704 this$0;
    final AudioItem item;

    Audio629704TrackDownloadListener(Audio629704 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this.this$0.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int result) {
        // Only results -3 and -1 keep the HTML. Other results leave lastBadHtml unchanged.
        if ((result == -3) || (result == -1)) {
            this.this$0.lastBadHtml = html;
        }

    }
}
