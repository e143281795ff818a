/*
 * Download listener for an Audio629678 stream lookup. Metadata goes, with the stored item, to
 * showTrackInfo. Failures of selected types keep the returned HTML in lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629678TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio629678 audio;
    final AudioItem item;

    Audio629678TrackDownloadListener(Audio629678 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // The item captured at construction pairs the metadata with the track that was requested.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int type) {
        // Only error types -3 and -1 keep the returned HTML. Other error types are ignored.
        if (type == -3 || type == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
