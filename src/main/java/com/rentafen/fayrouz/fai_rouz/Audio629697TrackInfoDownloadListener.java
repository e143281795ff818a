/*
 * Hands one item's StreamInfoTask2 result back to its owner. Metadata goes with the stored item to
 * owner.showTrackInfo. onError only updates lastTrackInfoHtml, so it removes no dialog and shows
 * no message.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629697TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {

    final Audio629697 owner;
    final AudioItem item;

    Audio629697TrackInfoDownloadListener(Audio629697 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the response html. Any other status leaves the previous
        // value in place.
        if (status == -3 || status == -1) {
            owner.lastTrackInfoHtml = html;
        }
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }
}
