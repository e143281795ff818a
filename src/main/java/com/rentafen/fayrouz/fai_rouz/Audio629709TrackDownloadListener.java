/*
 * Carries a StreamInfoTask2 result back to its owner for a single item. Metadata goes straight to
 * the owner's showTrackInfo with the item fixed at construction. Errors change at most the owner's
 * lastBadHtml and touch no dialog.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629709TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio629709 owner;
    final AudioItem item;

    Audio629709TrackDownloadListener(Audio629709 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // The owner receives the item from the constructor, not from the metadata.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only these two response codes keep the html on the owner. Other codes are ignored.
        if(responseCode == -3 || responseCode == -1)
            owner.lastBadHtml = html;
    }
}
