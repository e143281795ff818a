/*
 * Carries a stream metadata download for one AudioItem back to the activity. On success it hands
 * the metadata and the item to showTrackInfo. On failure it only records the returned text for two
 * error codes and shows nothing.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Listener for stream metadata downloads.
 */
final class Audio629712TrackMetadataListener
    implements StreamInfoTask2.DownloadListener
{ // class Audio629712TrackMetadataListener

    /**
     * Keeps the activity and item so the callbacks can reach them when a download finishes.
     */
    final Audio629712 activity;
    final AudioItem item;

    Audio629712TrackMetadataListener(Audio629712 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    } // constructor

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // The item given at construction is passed on, so the info describes the track the
        // download was started for.
        activity.showTrackInfo(
                                   item, metadata);
    } // function onMetadata

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the returned text for error codes -3 and -1.
        if (errorCode == -3
                || errorCode == -1) {
            // Only error codes -3 and -1 store the returned text. Other errors leave lastBadHtml
            // unchanged, and success never clears it.
            activity
              .lastBadHtml =
                             html;
        } // if
    } // function onError

} // class Audio629712TrackMetadataListener
