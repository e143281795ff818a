/*
 * Sends the outcome of a stream metadata lookup for one AudioItem back to an Audio629684 activity.
 * Metadata goes to showTrackInfo with the stored item, and the error results -3 and -1 store the
 * given text in lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629684TrackDownloadListener implements StreamInfoTask2.DownloadListener {

    final Audio629684 activity;

    final AudioItem item;

    Audio629684TrackDownloadListener(Audio629684 audioItem_, AudioItem item_) {
        this.activity = audioItem_;
        this.item = item_;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String bad_html, int result) {
        // Only results -3 and -1 record the HTML. Any other result leaves lastBadHtml as it was.
        if (result == -3 || result == -1) {
            this.activity.lastBadHtml = bad_html;
        }
    }
}
