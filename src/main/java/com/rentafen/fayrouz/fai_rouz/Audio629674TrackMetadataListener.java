/*
 * Download listener bound to one Audio629674 activity and one audio item. Metadata goes to
 * showTrackInfo along with that item, while an error can only overwrite lastBadHtml and never
 * clears the activity's task or shows a dialog.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Passes stream metadata on to the activity and keeps the HTML from certain failed downloads.
 */
final class Audio629674TrackMetadataListener implements StreamInfoTask2.DownloadListener {
    final Audio629674 activity;
    final AudioItem audioItem;

    Audio629674TrackMetadataListener(Audio629674 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 store the HTML. All other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
