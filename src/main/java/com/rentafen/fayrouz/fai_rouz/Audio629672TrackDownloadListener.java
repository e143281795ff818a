/*
 * Relays the results of a stream info download for one playlist item back to the Audio629672
 * activity. Metadata goes to showTrackInfoDialog together with the item, and the error path may
 * store the returned text on the activity.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629672TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio629672 outer;
    final AudioItem item;

    Audio629672TrackDownloadListener(Audio629672 activity, AudioItem playlistItem) {
        outer = activity;
        item = playlistItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        this.outer.showTrackInfoDialog(this.item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // dropped.
        if ((statusCode == -3) || (statusCode == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
