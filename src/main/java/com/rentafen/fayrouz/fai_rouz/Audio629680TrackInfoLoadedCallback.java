/*
 * Callback that turns a TrackInfo result for one AudioItem into the Audio629680 track-info
 * display. It removes dialog 3, drops metadataTask, overwrites every track-info field, clears
 * pendingItem and then opens dialog 2. A null result only changes the source of artist, album and
 * year.
 */
package com.rentafen.fayrouz.fai_rouz;

final class Audio629680TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio629680 this$0;
    final AudioItem val$item;

    Audio629680TrackInfoLoadedCallback(final Audio629680 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Fills the track fields from the item and the details, then shows dialog 2 in place of dialog
     * 3.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackDetails) {
        this.this$0.removeDialog(3);
        // metadataTask is cleared as soon as the result arrives, before any field is written.
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null details blank the artist, album and year, so values from an earlier track are not
        // shown.
        if (trackDetails != null) {
            this.this$0.trackInfoArtist = trackDetails.artist;
            this.this$0.trackInfoAlbum = trackDetails.album;
            this.this$0.trackInfoYear = trackDetails.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared for a track shown from stored details.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields are set first so dialog 2 reads this track's values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // The request is finished, so the pending item is dropped before the dialog opens.
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
