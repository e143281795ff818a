package com.rentafen.fayrouz.fai_rouz;

final class Audio629680$17 implements TrackDetailsCallback {
    final Audio629680 this$0;
    final AudioItem val$item;

    Audio629680$17(final Audio629680 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Fills the track fields from the item and the details, then shows dialog 2 in place of dialog
     * 3.
     */
    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        this.this$0.removeDialog(3);
        Audio629680.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // Null details blank the artist, album and year, so values from an earlier track are not
        // shown.
        if (trackDetails != null) {
            this.this$0.trackArtist = trackDetails.artist;
            this.this$0.trackAlbum = trackDetails.album;
            this.this$0.trackYear = trackDetails.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Always cleared for a track shown from stored details.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // The fields are set first so the calls below and dialog 2 read this track's values.
        Audio629680.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio629680.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
