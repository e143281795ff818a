package com.rentafen.fayrouz.fai_rouz;

/**
 * Listener for stream metadata downloads.
 */
final class TrackMetadataListener
    implements StreamMetadataTask.DownloadListener
{ // class TrackMetadataListener

    /**
     * Keeps the activity and item so the callbacks can reach them when a download finishes.
     */
    final Audio629712 activity;
    final AudioItem item;

    TrackMetadataListener(Audio629712 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    } // constructor

    @Override
    public final void onDownloadSuccess(StreamMetadata metadata) {
        Audio629712.showTrackInfo(
                                   activity, item, metadata);
    } // function onDownloadSuccess

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Keep the returned text for error codes -3 and -1.
        if (errorCode == -3
                || errorCode == -1) {
            // Only error codes -3 and -1 store the returned text. Other errors leave lastBadHtml
            // unchanged, and success never clears it.
            activity
              .lastBadHtml =
                             html;
        } // if
    } // function onDownloadError

} // class TrackMetadataListener
