/*
 * Links a stream info download for one playlist item to the Audio629673 activity held in bkref.
 * Metadata is passed with the item to showTrackInfo, and selected error codes store the reported
 * path as lastBadHtml.
 */
package com.rentafen.fayrouz.fai_rouz;

/**
 * Holds the item being looked up so a completed download can be shown against it.
 */
final class Audio629673TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {

    AudioItem audioItem;

    Audio629673TrackInfoDownloadListener(final Audio629673 _bkref, AudioItem _audioItem) {
        this.bkref = _bkref;
        audioItem = _audioItem;
    }

    @Override
    public final void onMetadata(
            ShoutcastMetadata metadata) {
        bkref.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String pathName,
            int errorCode) {
        // only these two error codes record the failing path
        if (errorCode == -3
            || errorCode == -1) {
            // Any other error code is ignored and leaves lastBadHtml unchanged.
            bkref.lastBadHtml = pathName;
        }
    }

    /**
     * Set once in the constructor, so every callback reports to this same activity.
     */
    private final Audio629673 bkref;
}
