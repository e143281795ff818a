/*
 * Stream download listener for Audio629680. Metadata is passed, with the item the listener was
 * built for, to showTrackInfo. Failures of selected types store the returned HTML on the activity.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629680TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio629680 this$0;
    final AudioItem val$item;

    Audio629680TrackDownloadListener(Audio629680 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata streamMetadata) {
        // The stored item pairs the metadata with the requested track.
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = lastBadHtml;
    }
}
