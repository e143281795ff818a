/*
 * Binds audioItem to one StreamInfoTask2 download for activity. Metadata goes with audioItem to
 * activity.showTrackInfo. A failure reports nothing to the user here and can only update
 * lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Download callbacks for one audio item, forwarded to the activity.
 */
final class Audio629705TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
    final Audio629705 activity;

    final AudioItem audioItem;

    Audio629705TrackDownloadListener(Audio629705 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = url;
        }
    }
}
