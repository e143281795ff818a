/*
 * Relays a StreamInfoTask2 download's results for one AudioItem back to its Audio629676: metadata
 * goes to onTrackInfoLoaded, and the error content is kept only for codes -3 and -1.
 */
package com.rentafen.fayrouz.fai_rouz;

// callback for StreamInfoTask
final class AudioItemLoadCallback implements StreamInfoTask2.DownloadListener {
    final Audio629676 self;
    final AudioItem item;

    AudioItemLoadCallback(Audio629676 self, AudioItem item) {
        this.self = self;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata entry) {
        this.self.onTrackInfoLoaded(this.item, entry);
    }

    @Override
    public final void onError(String contentString, int resId) {
        // Any other error code is dropped without a record, so lastBadHtml keeps its earlier
        // value.
        if (resId == -3 
        || resId == -1) {
            this.self.lastBadHtml = contentString;
        }
    }
}
