/*
 * Sends the result of a stream metadata lookup for one AudioItem back to an Audio629681 activity.
 * A metadata result goes to showTrackInfo together with the item fixed at construction. An error
 * with code -3 or -1 stores the returned text in the activity's lastBadHtml. Because the item is
 * final, each instance serves exactly one lookup, and a new lookup needs a new listener.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Listener for the stream metadata of a track.
 */
final class Audio629681TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    /** The activity that shows the track information. */
    final Audio629681 activity;
    /** Details about the track that was last selected (when available). */
    final AudioItem item;
    
    /**
     * Instantiate the {@link TrackDownloadListener}.
     * 
     * @param activity The activity on which to show the metadata.
     * @param item The audio item the metadata belongs to.
     */
    Audio629681TrackDownloadListener(Audio629681 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // The item is passed along so the metadata is shown against the track it was requested
        // for.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML on the activity. Other codes are
        // ignored.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = html;
        }
    }
}
