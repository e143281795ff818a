/*
 * Reports a StreamInfoTask2 result for a single item back to the owner. onMetadata hands the
 * metadata and the constructor's item to showTrackInfo. onError only writes lastBadHtml and
 * touches no dialog and no toast.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629711TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio629711 this$0;
    final AudioItem item;

    Audio629711TrackDownloadListener(Audio629711 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // The item comes from the constructor, so each lookup needs its own listener instance.
        this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 store the body in lastBadHtml. Other codes keep the
        // earlier value.
        if (responseCode == -3 || responseCode == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
